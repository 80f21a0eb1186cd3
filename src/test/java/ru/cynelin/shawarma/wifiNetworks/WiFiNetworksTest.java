/*
 * Robolectric tests that run WiFiNetworks against the Wi-Fi, connectivity and NSD services. They
 * check its return values and what it leaves in Robolectric's shadows: started intents, registered
 * receivers and callbacks, configured and enabled networks, and NSD listeners. Three nested
 * shadows, picked per test through @Config, replace default shadow answers where a test needs
 * them. In the discovery test a second thread plays the system's part while the test thread calls
 * WiFiNetworks.
 */
package ru.cynelin.shawarma.wifiNetworks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WiFiNetworksTest {

    // Robolectric's Wi-Fi service refuses disconnect(); a device accepts it.
    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    // A device shows the new network a moment after reconnect(): the first read shows none yet.
    @Implements(WifiManager.class)
    public static class LateConnectingWifiManager extends DisconnectingWifiManager {
        /**
         * Set by a successful reconnect and cleared by the next getConnectionInfo, so only one
         * read after each reconnect gets the empty WifiInfo; later reads fall through to the
         * shadow's stored info.
         */
        private boolean connecting;

        @Implementation
        protected boolean reconnect() {
            connecting = super.reconnect();
            return connecting;
        }

        @Implementation
        protected WifiInfo getConnectionInfo() {
            if (!connecting) return super.getConnectionInfo();
            connecting = false;
            return ShadowWifiInfo.newInstance();
        }
    }

    // The system fails to start discovery and never registers the listener.
    @Implements(NsdManager.class)
    public static class FailingNsdManager extends ShadowNsdManager {
        @Implementation
        protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
            // The failure is reported from another thread, not inside this call, and the parent is
            // never called, so no discovery listener is registered for the type.
            new Thread(() -> listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR)).start();
        }
    }

    /**
     * JUnit makes a new instance per test method, so each test gets its own set-up activity, the
     * WifiManager taken from it and a fresh WiFiNetworks.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    private final WiFiNetworks wifi = new WiFiNetworks();

    @Test
    public void radioScreensScanConnectionAndRequest() {
        shadowOf(manager).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertFalse(wifi.isEnabled(activity));
        assertTrue(wifi.setWiFiEnabled(activity, true));
        assertTrue(wifi.isEnabled(activity));
        assertTrue(wifi.setWiFiEnabled(activity, false));
        assertFalse(wifi.isEnabled(activity));

        wifi.openSettingsPanel(activity);
        // getNextStartedActivity removes the intent it returns, so each check sees the intent
        // started by the call just before it.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        wifi.openNetworksPage(activity);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ScanResult[] found = {new ScanResult(), new ScanResult()};
        shadowOf(manager).setScanResults(List.of(found));
        assertArrayEquals(found, wifi.scan(activity));
        shadowOf(Looper.getMainLooper()).idle(); // the scan's results arrive
        // Once the looper has delivered the scan results, no receiver for
        // SCAN_RESULTS_AVAILABLE_ACTION may remain registered on the application.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Kassa");
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(manager).setConnectionInfo(info);
        // WifiInfo.getSSID wraps a UTF-8 name in double quotes and the value is expected
        // unchanged, so Kassa comes back quoted; the BSSID has no quotes.
        assertEquals("\"Kassa\"", wifi.getConnectedSSID(activity));
        assertEquals("02:11:22:33:44:55", wifi.getConnectedBSSID(activity));

        assertTrue(wifi.connectApi29(activity, "Kassa", "[WPA2-PSK-CCMP]", "secret"));
        // Robolectric keeps registered network callbacks in this private static map; this test
        // registers one, so the first value is its entry, whose request field holds the
        // NetworkRequest passed in.
        Map<?, ?> filed = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        NetworkRequest request = ReflectionHelpers.getField(filed.values().iterator().next(), "request");
        WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        assertEquals("Kassa", wanted.ssidPatternMatcher.getPath());
        assertEquals("\"secret\"", wanted.wifiConfiguration.preSharedKey);
    }

    @Test
    @Config(shadows = LateConnectingWifiManager.class)
    public void connectApi28AddsWpaNetworkAndSwitchesToIt() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Under LateConnectingWifiManager a connection read right after reconnect is empty; true
        // is still expected.
        assertTrue(wifi.connectApi28(activity, "Kassa", "[WPA2-PSK-CCMP][ESS]", "secret"));
        for (Thread check : Thread.getAllStackTraces().keySet()) {
            // Threads alive before the call are skipped, and only new ones named like Executors'
            // default pool-N-thread-M threads are waited on; each must end within 2 s, so the
            // background work is done before the configured networks are read.
            if (before.contains(check) || !check.getName().startsWith("pool-")) continue;
            check.join(2000);
            assertFalse(check.isAlive());
        }
        WifiConfiguration added = manager.getConfiguredNetworks().get(0);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret\"", added.preSharedKey);
        // The shadow records the last enableNetwork call as (networkId, attemptConnect); the new
        // network is expected to be enabled with a connect attempt.
        assertEquals(Pair.create(added.networkId, true), shadowOf(manager).getLastEnabledNetwork());
    }

    @Test
    public void alreadyInStateAndApi28WepAndOpen() {
        // With changes refused, only a state that already matches can succeed: ENABLING counts as
        // enabled, so enabling succeeds, while DISABLING does not count as off, so disabling
        // fails.
        shadowOf(manager).setWifiModifiable(false);
        shadowOf(manager).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        assertTrue(wifi.isEnabled(activity));
        assertTrue(wifi.setWiFiEnabled(activity, true));
        shadowOf(manager).setWifiState(WifiManager.WIFI_STATE_DISABLING);
        assertFalse(wifi.setWiFiEnabled(activity, false));

        // Robolectric refuses disconnect(): nothing is switched to.
        assertFalse(wifi.connectApi28(activity, "Hex", "[wep]", "A1B2C3"));
        assertFalse(wifi.connectApi28(activity, "Text", "[WEP][ESS]", "secret"));
        assertFalse(wifi.connectApi28(activity, "Open", "[ESS]", "ignored"));
        // Entries come back in add order: the all-hex key is kept as is while the text key is
        // quoted, lowercase [wep] still counts as WEP, and the open network gets key management
        // NONE with no auth algorithm.
        List<WifiConfiguration> added = manager.getConfiguredNetworks();
        assertEquals("A1B2C3", added.get(0).wepKeys[0]);
        assertEquals("\"secret\"", added.get(1).wepKeys[0]);
        assertTrue(added.get(2).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(added.get(2).allowedAuthAlgorithms.isEmpty());
        assertNull(shadowOf(manager).getLastEnabledNetwork());
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    @Test
    @Config(shadows = FailingNsdManager.class)
    public void discoveryThatFailsToStartReportsNothing() {
        assertFalse(wifi.initializeDiscoveryListener(activity, "_vikiprint._tcp.", "Printer"));
        assertEquals("", wifi.getResolvedIp());
    }

    @Test
    public void discoveryResolvesExactServiceAndTestsTcp() throws Exception {
        String type = "_vikiprint._tcp.";
        var nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); // as NSD reports hosts
        int port;
        try (ServerSocket printer = new ServerSocket(0, 1, loopback)) {
            port = printer.getLocalPort();
            // The system's side: report services, resolve the one asked for.
            Thread system = new Thread(() -> {
                // Spins until a discovery listener is registered on the shadow, since this thread
                // starts before initializeDiscoveryListener is called.
                List<NsdManager.DiscoveryListener> found;
                while ((found = nsd.getDiscoveryListeners(type)) == null) Thread.yield();
                found.get(0).onServiceFound(service("Other", type));
                found.get(0).onServiceFound(service("Printer", type));
                NsdServiceInfo resolved = service("Printer", type);
                resolved.setHost(loopback);
                resolved.setPort(port);
                // Other was reported first but must not be resolved: only the service named
                // Printer is expected to get a resolve listener.
                assertNull(nsd.getResolveListeners(service("Other", type)));
                nsd.getResolveListeners(resolved).get(0).onServiceResolved(resolved);
            });
            system.setDaemon(true);
            system.start();
            assertTrue(wifi.initializeDiscoveryListener(activity, type, "Printer"));
            // join waits until the resolve callback has run, so the resolved address and port are
            // set before they are read.
            system.join();
            assertEquals("127.0.0.1", wifi.getResolvedIp());
            assertEquals(port, wifi.getResolvedPort());
            assertTrue(wifi.testConnection("127.0.0.1", port));
        }
        // The server socket closed at the end of the try block, so the port now refuses and
        // testConnection is expected to report false.
        assertFalse(wifi.testConnection("127.0.0.1", port));
    }
}
