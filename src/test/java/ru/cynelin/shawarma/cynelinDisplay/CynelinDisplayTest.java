/*
 * Drives CynelinDisplay's network service discovery through Robolectric's NsdManager shadow and
 * checks what reaches QtModel. The test plays the system's side: it feeds found and lost services
 * to the discovery listener registered for TYPE, and it answers the resolve listener with an
 * address and TXT attributes. The display passes resolved displays that have a device name to
 * sendDiscoverResultToModel and lost ones to sendDiscoverResultRemovedToModel. Two shadows swapped
 * in through @Config reproduce a stop that is confirmed later and a system that runs only one
 * resolve at a time.
 */
package ru.cynelin.shawarma.cynelinDisplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.List;

import ru.cynelin.shawarma.host.QtModel;

@RunWith(RobolectricTestRunner.class)
public class CynelinDisplayTest {

    // The system confirms a stop later; the listener stays registered till then.
    @Implements(NsdManager.class)
    public static class SlowStopNsdManager extends ShadowNsdManager {
        /**
         * Static so the test can run the stop captured by the shadow; it holds only the latest
         * stop, so each one is run before the next stop() replaces it.
         */
        static Runnable stopped;

        @Implementation
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
            // super.stopServiceDiscovery runs only when the test invokes stopped.
            stopped = () -> super.stopServiceDiscovery(listener);
        }
    }

    // Before Android 14 the system resolves one service at a time and refuses another meanwhile.
    @Implements(NsdManager.class)
    public static class OneResolveNsdManager extends ShadowNsdManager {
        private boolean resolving;

        @Implementation
        protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
            // A second resolve while one is pending fails at once with FAILURE_ALREADY_ACTIVE, yet
            // the last test expects both displays to reach the model.
            if (resolving) {
                listener.onResolveFailed(info, NsdManager.FAILURE_ALREADY_ACTIVE);
                return;
            }
            resolving = true;
            // The wrapper clears the flag before forwarding, so a resolve the display starts from
            // within the callback is not refused.
            super.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo service, int error) {
                    resolving = false;
                    listener.onResolveFailed(service, error);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo service) {
                    resolving = false;
                    listener.onServiceResolved(service);
                }
            });
        }
    }

    private static final String TYPE = "_startdisplay._tcp.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final CynelinDisplay display = new CynelinDisplay();
    private final ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));

    public CynelinDisplayTest() {
        // JUnit builds a new instance per test, so clearing here gives each test an empty record
        // of model calls.
        QtModel.clear();
    }

    // The model calls the private start and stop through JNI.
    private void start() {
        ReflectionHelpers.callInstanceMethod(display, "startServiceDiscovery", ClassParameter.from(Context.class, context));
    }

    private void stop() {
        ReflectionHelpers.callInstanceMethod(display, "stopServiceDiscovery");
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    // The system's side: a display is found, then resolved with its address and TXT attributes.
    private void announce(String name, String deviceName, String isBusy) throws Exception {
        // The first discovery listener registered for TYPE stands in for the system's discovery
        // callback.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service(name, TYPE));
        resolve(name, deviceName, isBusy);
    }

    private void resolve(String name, String deviceName, String isBusy) throws Exception {
        NsdServiceInfo resolved = service(name, TYPE);
        resolved.setHost(InetAddress.getByName("10.0.0.7"));
        resolved.setAttribute("deviceName", deviceName);
        resolved.setAttribute("isBusy", isBusy);
        // Answers through the resolve listener that the display registered for that service.
        nsd.getResolveListeners(resolved).get(0).onServiceResolved(resolved);
    }

    @Test
    public void discoveredDisplaysReachTheModel() throws Exception {
        start();
        announce("Display 1", "Касса 1", "true");
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceLost(service("Display 1", TYPE));

        // The model receives, in order, the service name, the address, the device name and the
        // busy flag; the text "true" arrives as Boolean true.
        Object[] found = QtModel.calls("sendDiscoverResultToModel").get(0).args;
        assertArrayEquals(new Object[] {"Display 1", "Касса 1", true}, new Object[] {found[0], found[2], found[3]});
        // endsWith allows a prefix before the address, such as the "/" that InetAddress.toString
        // puts in front.
        assertTrue(((String) found[1]).endsWith("10.0.0.7"));
        assertEquals("Display 1", QtModel.calls("sendDiscoverResultRemovedToModel").get(0).args[0]);
        stop();
    }

    @Test
    public void otherTypesAndNamelessAreIgnoredAndRestartWorks() throws Exception {
        start();
        // A service of another type gets no resolve request.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service("Printer", "_ipp._tcp."));
        assertNull(nsd.getResolveListeners(service("Printer", "_ipp._tcp.")));
        // A display with an empty device name is not forwarded, and an isBusy of "no" becomes
        // false.
        announce("Display 2", "", "false");
        announce("Display 3", "Касса 3", "no");
        List<QtModel.Call> found = QtModel.calls("sendDiscoverResultToModel");
        assertEquals(1, found.size());
        assertEquals("Display 3", found.get(0).args[0]);
        assertEquals(false, found.get(0).args[3]);

        // After stopping, no discovery listener remains, and restarting registers exactly one.
        stop();
        assertNull(nsd.getDiscoveryListeners(TYPE));
        start();
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        stop();
    }

    @Test
    public void missingAttributesReadAsEmpty() throws Exception {
        start();
        // A missing device name is dropped like an empty one, and a missing isBusy reads as false.
        announce("Display 4", null, "true");
        announce("Display 5", "Касса 5", null);
        List<QtModel.Call> found = QtModel.calls("sendDiscoverResultToModel");
        assertEquals(1, found.size());
        assertArrayEquals(new Object[] {"Display 5", false}, new Object[] {found.get(0).args[0], found.get(0).args[3]});
        stop();
    }

    @Test
    @Config(shadows = SlowStopNsdManager.class)
    public void startBeforeStopCompletesResumesDiscovery() throws Exception {
        // The second start comes before the first stop is confirmed, and discovery must still
        // deliver once that confirmation runs.
        start();
        stop();
        start();
        SlowStopNsdManager.stopped.run();
        announce("Display 6", "Касса 6", "false");
        assertEquals("Display 6", QtModel.calls("sendDiscoverResultToModel").get(0).args[0]);
        stop();
        // Only after the final stop is confirmed does the listener go away.
        SlowStopNsdManager.stopped.run();
        assertNull(nsd.getDiscoveryListeners(TYPE));
    }

    @Test
    @Config(shadows = OneResolveNsdManager.class)
    public void displaysFoundTogetherAreResolvedInTurn() throws Exception {
        start();
        // Both displays are found before either is resolved; under OneResolveNsdManager, a second
        // resolve started while the first is pending would be refused.
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service("Display 7", TYPE));
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service("Display 8", TYPE));
        resolve("Display 7", "Касса 7", "false");
        resolve("Display 8", "Касса 8", "true");
        assertEquals(2, QtModel.calls("sendDiscoverResultToModel").size());
        stop();
    }
}
