/*
 * Checks that each send method of the analytics wrapper logs one measurement event, with the
 * expected name and parameters, in call order. A listener registered on the measurement instance
 * records every event of origin "app" as its name followed by its sorted parameters. awaitEvents
 * pumps the main looper until the expected number of events has arrived. A null context must log
 * nothing, while the same call with the application logs normally.
 */
package ru.cynelin.shawarma.googleAnalitics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.measurement.AppMeasurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnaliticsTest {
    private final GoogleAnalitics analytics = new GoogleAnalitics();
    /**
     * The listener may run on a measurement thread while the test thread polls size(), so a
     * copy-on-write list keeps those reads consistent.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted at install on a device; measurement stays off without them.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Only events of origin "app" are kept, so automatic events do not disturb the expected
        // list.
        AppMeasurement.getInstance(app).registerOnMeasurementEventListener((origin, name, params, time) -> {
            if ("app".equals(origin)) {
                // A TreeMap sorts the keys, so an event with several parameters always prints the
                // same way, e.g. {source=settings, status=sent}.
                Map<String, Object> values = new TreeMap<>();
                for (String key : params.keySet()) {
                    values.put(key, params.get(key));
                }
                // The "_o" entry is dropped, so each string holds only the parameters the wrapper
                // itself set.
                values.remove("_o");
                events.add(name + values);
            }
        });
    }

    /**
     * Calls every send method once, in the same order as the expected event list in the first
     * test.
     */
    private void sendAll(Context cx) {
        analytics.sendMsPosUserPhoneRecieved(cx);
        analytics.sendUserPhoneRecieved(cx);
        analytics.sendAppDemoStartEvent(cx);
        analytics.sendAppOnboardingModeStartEvent(cx);
        analytics.sendAppOnboardingSkipEvent(cx);
        analytics.sendAppOnboardingModeFinishedEvent(cx);
        analytics.sendAppOnboardingModePageOpenedEvent(cx, "onboarding_page_2");
        analytics.sendAppPrinterConnectedEvent(cx, "printer_atol");
        analytics.sendUsersFeedbackFormEvent(cx, "settings", "sent");
        analytics.sendUsersFeedbackCallEvent(cx);
    }

    private List<String> awaitEvents(int count) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds, and stops as soon as count events
        // are in; a short list is still returned, so the equality check shows what did arrive.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events;
    }

    @Test
    public void eachSendMethodLogsItsEvent() throws Exception {
        sendAll(app);
        assertEquals(List.of(
                "app_mspos_mobile_number_recieved{recieved=1}",
                "app_mobile_number_recieved{recieved=1}",
                "app_demo_mode{opened=1}",
                "app_onboarding_mode_start{started=1}",
                "app_onboarding_mode_skipped{skipped=1}",
                "app_onboarding_mode_finished{finished=1}",
                "onboarding_page_2{opened=1}",
                "printer_atol{connected=1}",
                "app_users_feedback_form{source=settings, status=sent}",
                "app_users_feedback_call{opened=1}"), awaitEvents(10));
    }

    @Test
    public void nullContextSendsNothing() throws Exception {
        // The ten null-context calls must add nothing; the single demo event sent with the real
        // application proves the listener works, so a list of exactly that one event shows the
        // null calls were dropped.
        sendAll(null);
        analytics.sendAppDemoStartEvent(app);
        assertEquals(List.of("app_demo_mode{opened=1}"), awaitEvents(1));
    }
}
