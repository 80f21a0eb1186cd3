/*
 * Drives SmartSkyPos end to end against the terminal's own SmartSkyPosService and payment
 * activity, both run under Robolectric, while QtModel records each call the Java side makes to the
 * model. Before each test, connect binds the service for GalleryActivity and idles the main looper
 * so the connection callback runs. Payments, refunds and cancels start a payment screen for a
 * result. runPaymentScreen plays that screen, routes its result back through GalleryActivity and
 * returns the arguments of the newest sendTransactionResultToModel call. The order matters:
 * setActivity must come before connect, and a peeked screen must still be taken and run before the
 * next one is peeked.
 */
package ru.cynelin.shawarma.smartSkyPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.skytech.smartskypos.SmartSkyPosService;
import com.skytech.smartskyposlib.TransactionParams;
import com.skytech.smartskyposlib.ui.SkyPaymentActivityV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ru.cynelin.shawarma.galleryActivity.GalleryActivity;
import ru.cynelin.shawarma.host.QtModel;

@RunWith(RobolectricTestRunner.class)
public class SmartSkyPosTest {

    /**
     * The activity that SmartSkyPos starts payment screens from and that receives their results.
     */
    private GalleryActivity activity;
    /**
     * Kept so a test can destroy the service and so act out the terminal stopping.
     */
    private ServiceController<SmartSkyPosService> service;

    @Before
    public void connect() {
        // Recorded model calls are cleared first, so counts and indexes such as get(0) below start
        // from this test.
        QtModel.clear();
        // The terminal provides the service, as on the device.
        Intent bind = new Intent("com.skytech.smartskypos.ISmartSkyPos").setPackage("com.skytech.smartskypos");
        // create() runs the service's onCreate, and its onBind result is registered next.
        service = Robolectric.buildService(SmartSkyPosService.class, bind).create();
        // Any bind with this intent is answered with this component and with the binder from the
        // service's own onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.skytech.smartskypos", SmartSkyPosService.class.getName()), service.get().onBind(bind));
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // connect needs an activity: with none set it returns false, as
        // disconnectLeavesTheServiceAlone shows.
        SmartSkyPos.setActivity(activity);
        assertTrue(SmartSkyPos.connect());
        // Idling runs the queued connection callback, which reports true to the model through
        // sendIsConnectedChangedToModel.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android runs the payment screen the model started and hands its result to GalleryActivity. */
    private Object[] runPaymentScreen() {
        // getNext takes the started intent off the queue, so each started screen is run once.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup takes the payment activity through create, start and resume with the model's
        // intent, and its result code and data are read from it afterwards.
        Activity pay = Robolectric.buildActivity(SkyPaymentActivityV2.class, screen).setup().get();
        // Delivers that result to GalleryActivity as if the screen had finished, and
        // GalleryActivity forwards it to the model.
        shadowOf(activity).receiveResult(screen, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        List<QtModel.Call> calls = QtModel.calls("sendTransactionResultToModel");
        // The tests read the arguments by position: 0 is the result code, 1 the amount, 3 the RRN
        // and 4 the slip.
        return calls.get(calls.size() - 1).args;
    }

    @Test
    public void payResultReachesModel() {
        // The connect in setup reported exactly [true] as the first connection change.
        assertEquals(Arrays.asList(true), Arrays.asList(QtModel.calls("sendIsConnectedChangedToModel").get(0).args));
        assertTrue(SmartSkyPos.isReady());
        SmartSkyPos.pay(150.0, 42, "+79001234567");
        Object[] result = runPaymentScreen();
        // Code 0 is success here, and the amount comes back as it was passed.
        assertEquals(0, result[0]);
        assertEquals(150.0, result[1]);
        // The RRN is 12 characters long, and the slip quotes it after "RRN: ".
        assertEquals(12, ((String) result[3]).length());
        assertTrue(((String) result[4]).contains("RRN: " + result[3]));
    }

    @Test
    public void paymentParamsAndResultCases() {
        SmartSkyPos.refund(50.5, 7, "", "000000000123");
        // peek leaves the intent queued, so runPaymentScreen can still take it and run it.
        Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        TransactionParams params = screen.getParcelableExtra("transactionParams");
        assertEquals("refund", screen.getStringExtra("type"));
        // Amount 50.5 and receipt 7 are sent as given, while the empty phone number is sent as
        // null, not as "".
        assertEquals(Arrays.asList("50.5", "000000000123", "7", null), Arrays.asList(params.getAmount().toString(),
                params.getRrn(), params.getReceiptNumber(), params.getPhoneNumber()));
        assertEquals(0, runPaymentScreen()[0]);
        // An empty rrn is not sent, so the terminal refuses the cancel and the model hears its code.
        SmartSkyPos.cancel(10.0, 0, "+7900", "");
        params = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra("transactionParams");
        assertNull(params.getRrn());
        assertNull(params.getReceiptNumber());
        // Receipt number 0 is left out as well, and the refused cancel comes back as code 2.
        assertEquals(2, runPaymentScreen()[0]);

        // A cancelled screen (no data) and data without a result give -1, other requests stay away.
        Intent screenIntent = new Intent(activity, SkyPaymentActivityV2.class);
        // This request code makes GalleryActivity forward the result; request code 1 below shows
        // that other results are not forwarded.
        activity.startActivityForResult(screenIntent, SmartSkyPos.REQUEST_SMART_SKY_POS);
        shadowOf(activity).receiveResult(screenIntent, Activity.RESULT_CANCELED, null);
        activity.startActivityForResult(screenIntent, SmartSkyPos.REQUEST_SMART_SKY_POS);
        shadowOf(activity).receiveResult(screenIntent, Activity.RESULT_OK, new Intent());
        Intent other = new Intent("other");
        activity.startActivityForResult(other, 1);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, new Intent());
        List<QtModel.Call> calls = QtModel.calls("sendTransactionResultToModel");
        // Two calls come from the refund and the cancel, and two from the cancelled and the empty
        // result; the other request adds none.
        assertEquals(4, calls.size());
        // With no usable data the model gets code -1, amount 0.0 and three empty strings.
        assertEquals(Arrays.asList(-1, 0.0, "", "", ""), Arrays.asList(calls.get(2).args));
        assertEquals(Arrays.asList(-1, 0.0, "", "", ""), Arrays.asList(calls.get(3).args));
    }

    @Test
    public void serviceOperationsStateAndDisconnect() {
        // Pays 99.9 with receipt 0 and no phone, so there is a last transaction to cancel.
        SmartSkyPos.pay(99.9, 0, "");
        String rrn = (String) runPaymentScreen()[3];
        // The getters on this instance report the results of the static operations called after it
        // is built.
        SmartSkyPos model = new SmartSkyPos();
        // cancelLast succeeds once, and its slip names the payment's RRN; a second call with the
        // same amount fails but still leaves a message.
        assertTrue(SmartSkyPos.cancelLast(99.9));
        assertTrue(model.getTransactionResultSlip().contains("Original RRN: " + rrn));
        assertFalse(SmartSkyPos.cancelLast(99.9));
        assertTrue(model.getTransactionResultMessage().length() > 0);
        assertTrue(SmartSkyPos.fullReport());
        assertTrue(model.getReportResultSlip().contains("Full report"));
        assertTrue(SmartSkyPos.report());
        assertTrue(model.getReportResultMessage().length() > 0);
        assertTrue(SmartSkyPos.reconciliation());
        assertTrue(model.getReconciliationResultSlip().contains("Reconciliation"));
        assertTrue(model.getReconciliationResultMessage().length() > 0);
        assertTrue(SmartSkyPos.serviceMenu());
        assertTrue(SmartSkyPos.testHostConnection());
        assertTrue(model.getServiceResultMessage().length() > 0);

        // The terminal stops: the model hears it and the service refuses.
        service.destroy();
        // Destroying the service drops the binding, and the second connection change sent to the
        // model is false.
        assertEquals(false, QtModel.calls("sendIsConnectedChangedToModel").get(1).args[0]);
        assertFalse(SmartSkyPos.isReady());
        assertFalse(SmartSkyPos.report());
        assertFalse(SmartSkyPos.testHostConnection());

        // Even after the service has stopped, disconnect still unbinds its one connection.
        SmartSkyPos.disconnect();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void disconnectLeavesTheServiceAlone() throws Exception {
        assertTrue(SmartSkyPos.isReady());
        // disconnect alone marks the link as not ready, so later operations return false.
        SmartSkyPos.disconnect();
        assertFalse(SmartSkyPos.isReady());
        assertFalse(SmartSkyPos.report());

        // As before the host sets an activity: connect binds nothing, and disconnect has nothing to unbind.
        Field activityField = SmartSkyPos.class.getDeclaredField("m_activity");
        activityField.setAccessible(true);
        // The field is static, so both the target and the new value are null.
        activityField.set(null, null);
        assertFalse(SmartSkyPos.connect());
        SmartSkyPos.disconnect();
    }
}
