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
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.List;

import ru.cynelin.shawarma.host.QtModel;

@RunWith(RobolectricTestRunner.class)
public class CynelinDisplayTest {

    private static final String TYPE = "_startdisplay._tcp.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final CynelinDisplay display = new CynelinDisplay();
    private final ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));

    public CynelinDisplayTest() {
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
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service(name, TYPE));
        NsdServiceInfo resolved = service(name, TYPE);
        resolved.setHost(InetAddress.getByName("10.0.0.7"));
        resolved.setAttribute("deviceName", deviceName);
        resolved.setAttribute("isBusy", isBusy);
        nsd.getResolveListeners(resolved).get(0).onServiceResolved(resolved);
    }

    @Test
    public void discoveredDisplaysReachTheModel() throws Exception {
        start();
        announce("Display 1", "Касса 1", "true");
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceLost(service("Display 1", TYPE));

        Object[] found = QtModel.calls("sendDiscoverResultToModel").get(0).args;
        assertArrayEquals(new Object[] {"Display 1", "Касса 1", true}, new Object[] {found[0], found[2], found[3]});
        assertTrue(((String) found[1]).endsWith("10.0.0.7"));
        assertEquals("Display 1", QtModel.calls("sendDiscoverResultRemovedToModel").get(0).args[0]);
        stop();
    }

    @Test
    public void otherTypesAndNamelessAreIgnoredAndRestartWorks() throws Exception {
        start();
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service("Printer", "_ipp._tcp."));
        assertNull(nsd.getResolveListeners(service("Printer", "_ipp._tcp.")));
        announce("Display 2", "", "false");
        announce("Display 3", "Касса 3", "no");
        List<QtModel.Call> found = QtModel.calls("sendDiscoverResultToModel");
        assertEquals(1, found.size());
        assertEquals("Display 3", found.get(0).args[0]);
        assertEquals(false, found.get(0).args[3]);

        stop();
        assertNull(nsd.getDiscoveryListeners(TYPE));
        start();
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        stop();
    }
}
