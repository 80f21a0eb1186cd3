/*
 * Wraps the Android Wi-Fi and network service discovery APIs: it reads and toggles the radio,
 * opens system Wi-Fi screens, scans, joins a network by SSID, reads the joined network, and finds
 * a DNS-SD service and checks it over TCP. There are two ways to join: connectApi29 files a
 * network request that a callback answers later, while connectApi28 adds a saved configuration and
 * blocks until the SSID shows up or 30 s pass. Each method that uses wifiManager first fetches it
 * again from its own context. initializeDiscoveryListener fills discoverResult and isResolved, so
 * getResolvedIp and getResolvedPort mean something only after it returns.
 */
package ru.cynelin.shawarma.wifiNetworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WiFiNetworks {
    static final String TAG = "[VikiPrint Connect]";

    /**
     * Static, so every instance shares it; the check lambda in connectApi28 reads it from the
     * executor thread.
     */
    private static WifiManager wifiManager;
    /**
     * Static like wifiManager; the discovery callbacks read it through this field to resolve a
     * service and to stop discovery.
     */
    private static NsdManager nsdManager;

    /**
     * An empty ip with port -1 means nothing has resolved yet. A resolve writes both fields while
     * holding the resolveListener monitor.
     */
    private static final class DiscoverResult {
        public DiscoverResult() {
            reset();
        }

        public void reset() {
            this.ip = "";
            this.port = -1;
        }

        public String ip;
        public int port;
    }

    public DiscoverResult discoverResult = new DiscoverResult();

    /**
     * True only after a resolved address also accepted a TCP connection; cleared at the start of
     * each discovery.
     */
    boolean isResolved = false;

    /**
     * Set when discovery failed to start; the system has then already dropped the listener.
     */
    boolean isDiscoveryStartFailed = false;

    public boolean isEnabled(Context context) {
        // Get Wi-Fi system service
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        // ENABLING counts as on, so this can return true before the radio is fully up.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) return true;
        else return false;
    }

    /**
     * Skips the platform call when the radio is already in, or moving to, the requested state. For
     * a disable request, false comes both from a radio that is already off and from
     * setWifiEnabled's own answer, so the two cases can't be told apart here.
     */
    public boolean setWiFiEnabled(Context context, boolean isEnabled) {
        // Get Wi-Fi system service
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();

        if (isEnabled) {
            Log.i(TAG, "WiFi enabling");

            if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                Log.w(TAG, "WiFi already enabled");
                return true;
            }
        } else {
            Log.i(TAG, "WiFi disabling");
            if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                Log.w(TAG, "WiFi already disabled");
                return false;
            }
        }

        return wifiManager.setWifiEnabled(isEnabled);
    }

    public void openSettingsPanel(Context context) {
        Log.i(TAG, "openSettingsPanel");

        // Settings.Panel.ACTION_WIFI is the in-app Wi-Fi panel available from API 29;
        // openNetworksPage opens the full settings screen instead.
        context.startActivity(new Intent(Settings.Panel.ACTION_WIFI));
    }

    public void openNetworksPage(Context context) {
        Log.i(TAG, "openNetworksPage");

        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public ScanResult[] scan(Context context) {

        List<ScanResult> results = new ArrayList<>();
        try {

            Log.i(TAG, "===========WIFI SCAN START=============");

            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Unregisters itself on the first scan-results broadcast, so a call leaves no receiver
            // behind once a scan answers.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    // The scan asked for has answered: the receiver's work is done.
                    context.unregisterReceiver(this);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }

            boolean success = wifiManager.startScan();

            Log.i(TAG, "=========== WIFI SCAN " + (success?"SUCCESS":"FAILURE") + " =============");

            // Results are read right after the scan request, not when the receiver fires, so they
            // are whatever the system already holds from earlier scans.
            results = wifiManager.getScanResults();

        } catch (Exception e) {
            Log.e(TAG, "Ops! " + e.getMessage());
        }

        // When anything above throws, results is still the empty list, so the caller gets a
        // zero-length array rather than null.
        return results.toArray(new ScanResult[results.size()]);
    }

    private void viewResults(List<ScanResult> results){

        for (ScanResult result: results) {
            Log.i(TAG, "====================================");
            Log.i(TAG, "SSID:\t\t" + result.SSID);
            Log.i(TAG, "BSSID:\t\t" + result.BSSID);
            Log.i(TAG, "Capabilities:\t" + result.capabilities);
            // Clamps the level to at most -50 dBm, then maps it linearly: -70 gives (100-70)*2 =
            // 60%, -40 is clamped to -50 and gives 100%, and -100 gives 0%.
            Log.i(TAG, "Level:\t\t" + (100 + ((result.level < -50)?result.level:-50)) * 2 + "%");
            Log.i(TAG, "frequency:\t\t" + result.frequency);
        }

    }

    /**
     * networkCapabilities is only logged, and the specifier always uses a WPA2 passphrase. Returns
     * true as soon as the request is filed, whatever the outcome; success shows only later, in
     * onAvailable.
     */
    public boolean connectApi29(Context context, String networkName, String networkCapabilities, String networkPass) {

        Log.i(TAG,	"Connect to WiFi network API 29" + "\n" +
                    "SSID:\t" + networkName + "\n" +
                    "Capabilities:\t" + networkCapabilities + "\n" +
                    "Network pass:\t********");

        // set our wifi configuration
        final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(networkName);
        builder.setWpa2Passphrase(networkPass);

        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        // build network request
        final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        requestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        final NetworkRequest request = requestBuilder.build();
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // connect to network
        if (cm != null) {
            // requestNetwork returns at once and files the request with its callback; for a
            // specifier naming an SSID, the system may show its own picker to the user.
            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // route this process's traffic over the wifi network
                    cm.bindProcessToNetwork(network);
                }
            });
        }

        return true;
    }

    /**
     * Once a configured entry matches, blocks for at least 10 s in two 5 s sleeps, plus up to 30 s
     * of checking, so it must not run on the main thread. Returns true only when enableNetwork
     * reported success and the SSID check finished in time; reconnect's own answer is only logged.
     */
    public boolean connectApi28(Context context, String networkName, String networkCapabilities, String networkPass) {

        boolean isReconnected = false;
        boolean isConnectedSuccess = false;

        try {
            Log.i(TAG,	"Connect to WiFi network API 28" + "\n" +
                        "SSID:\t" + networkName + "\n" +
                        "Capabilities:\t" + networkCapabilities + "\n" +
                        "Network pass:\t********");

            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            // Saved configurations take a text SSID in double quotes; the loop below matches on
            // the same quoted form.
            wifiConfiguration.SSID = "\"" + networkName + "\"";
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            wifiConfiguration.priority = 40;

            // WEP is tested before WPA, so capabilities naming both take the WEP branch.
            // [WPA2-PSK-CCMP][ESS] takes the WPA branch, and anything naming neither is treated as
            // open.
            if (networkCapabilities.toUpperCase().contains("WEP")) {
                // WEP
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                // A key made only of hex digits, such as 0123456789, is stored raw as a hex key;
                // any other key, such as secret, is quoted so that it is read as ASCII.
                if (networkPass.matches("^[0-9a-fA-F]+$")) {
                    wifiConfiguration.wepKeys[0] = networkPass;
                }
                else {
                    wifiConfiguration.wepKeys[0] = "\"".concat(networkPass).concat("\"");
                }

                wifiConfiguration.wepTxKeyIndex = 0;
            }
            else if (networkCapabilities.toUpperCase().contains("WPA")) {
                // WPA2
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                // Quoted, so the passphrase is taken as text rather than as a 64-digit hex key.
                wifiConfiguration.preSharedKey = "\"" + networkPass + "\"";
            }
            else {
                // OPEN network
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.addNetwork(wifiConfiguration);

            // find the added network and switch to it
            WifiConfiguration configured = null;
            // Looks for the saved entry by quoted SSID. The first entry whose disconnect succeeds
            // is enabled and kept; when disconnect fails, the loop goes on to later entries with
            // the same name.
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                String iSSID = i.SSID;
                if (iSSID == null) {
                    continue;
                }
                if (iSSID.equals("\"" + networkName + "\"")) {
                    Log.w(TAG, "Disconnecting ...");
                    if (wifiManager.disconnect()) {
                        Thread.sleep(5000);  // delay 5 sec
                        // Passing true asks the system to try this network and disable the others
                        // for the attempt; this result decides the method's answer together with
                        // the SSID check.
                        isReconnected = wifiManager.enableNetwork(i.networkId, true);
                        configured = i;
                        break;
                    }
                    Log.e(TAG, "Disconnect failed!");
                }
            }
            if (configured == null) {
                // Either no saved entry matched or no disconnect succeeded; nothing was switched,
                // so the method returns false without the wait below.
                return false;
            }
            final String configuredSSID = configured.SSID;

            Log.i(TAG, "Connecting to " + configuredSSID + " ...");
            isConnectedSuccess = wifiManager.reconnect();
            Log.i(TAG, "Connecting to " + configuredSSID + ((isReconnected && isConnectedSuccess)?" success":" failed!"));

            Thread.sleep(5000);
            String connectedSSID;

            // Reads the connection afresh on each pass; the sleep lets shutdownNow below end it.
            final Callable<Boolean> check = () -> {
                while (!configuredSSID.equals(wifiManager.getConnectionInfo().getSSID())) Thread.sleep(100);

                return true;
            };

            // One thread and a SynchronousQueue hold just the single check; the 30 s keep-alive
            // doesn't matter because shutdownNow ends the thread.
            final ExecutorService executor = new ThreadPoolExecutor(
                    1,
                    1,
                    30L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>());

            final Future<Boolean> future = executor.submit(check);

            try {
                // Waits up to 30 s; a timeout, or an exception from the check, lands in the catch
                // and counts as not connected.
                isConnectedSuccess = future.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                isConnectedSuccess = false;

                // Logged to show which network is joined instead when the check gives up.
                connectedSSID = wifiManager.getConnectionInfo().getSSID();
                Log.e(TAG, "wifi name " + connectedSSID );

            }
            // Ends the check if it is still running, and the executor's thread.
            executor.shutdownNow();

            Log.i(TAG, "Connecting to " + configuredSSID + (isReconnected && isConnectedSuccess ?" success":" failed!"));

            } catch (Exception e) {
                Log.e(TAG, "Ops! " + e.getMessage());
            }

        return isReconnected && isConnectedSuccess;
    }

    public String getConnectedBSSID(Context context) {

        // Stays empty when the service lookup or getConnectionInfo throws; otherwise it holds
        // whatever the platform reports.
        String connectedBSSID = "";
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            connectedBSSID = wifiInfo.getBSSID();
            Log.i(TAG, "Connected network BSSID:\t" + connectedBSSID);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return connectedBSSID;
    }

    public String getConnectedSSID(Context context) {

        // Returned as the platform gives it, which for a text name is wrapped in double quotes,
        // the same form connectApi28 compares against; it stays empty only when the lookup throws.
        String connectedSSID = "";
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            connectedSSID = wifiInfo.getSSID();
            Log.i(TAG, "Connected network SSID:\t" + connectedSSID);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return connectedSSID;
    }

    /**
     * Blocks for up to 33 s of discovery plus a connect probe of up to 20 s, so it must not run on
     * the main thread. It resets the result state first, so a call that resolves nothing leaves an
     * empty ip, port -1 and a false result.
     */
    public boolean initializeDiscoveryListener(Context context, String serviceType, String serviceName) {
        Log.i(TAG, "initializeDiscoveryListener " + serviceType + " " + serviceName);

        isResolved = false;
        isDiscoveryStartFailed = false;
        discoverResult.reset();

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        // The caller below waits on this object, and every other callback that notifies locks it
        // too. Inside this listener, this is the listener itself, so notify() here wakes that
        // wait.
        final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                synchronized (this) {
                    Log.e(TAG, "Resolve failed!");
                    notify();
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                synchronized (this) {
                    Log.i(TAG, "Resolve success! ip: " + serviceInfo.getHost() + " port: " + serviceInfo.getPort());

                    discoverResult.ip = serviceInfo.getHost().toString().replaceAll("/", "");
                    discoverResult.port = serviceInfo.getPort();

                    notify();
                }
            }
        };

        final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.i(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                synchronized (resolveListener) {
                    // A matching type and name starts a resolve without notifying, so the wait
                    // goes on until the resolve answers or 30 s pass. A wrong name is logged and
                    // ignored, while a wrong type wakes the caller at once and ends the current
                    // wait early.
                    if (serviceInfo.getServiceType().equals(serviceType)) {
                        if (serviceInfo.getServiceName().equals(serviceName)) {
                            Log.i(TAG, "Service discovery success " + serviceInfo.getServiceName());
                            nsdManager.resolveService(serviceInfo, resolveListener);
                        } else {
                            Log.e(TAG, "Unknown Service Name: " + serviceInfo.getServiceName());
                        }
                    } else {
                        Log.e(TAG, "Unknown Service Name: " + serviceInfo.getServiceName());
                        resolveListener.notify();
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                synchronized (resolveListener) {
                    Log.e(TAG, "Service lost: " + serviceInfo);
                    resolveListener.notify();
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                synchronized (resolveListener) {
                    Log.e(TAG, "Discovery stopped: " + serviceType);
                    resolveListener.notify();
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                synchronized (resolveListener) {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                    // Nothing to stop: the system has already dropped the listener.
                    isDiscoveryStartFailed = true;
                    resolveListener.notify();
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                synchronized (resolveListener) {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                    // Retries the stop with this same listener before waking the caller.
                    nsdManager.stopServiceDiscovery(this);
                    resolveListener.notify();
                }
            }

        };

        // The monitor is held from before discoverServices until wait releases it, so no callback
        // can notify before the caller is waiting. Each wait lets the callbacks in, and the lock
        // is held again through testConnection.
        synchronized(resolveListener) {
            try {
                discoverResult.ip = "";
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                // Returns on the first notify or after 30 s. Either way discovery is then stopped
                // unless it failed to start, and the second wait gives onDiscoveryStopped or a late
                // resolve up to 3 s.
                resolveListener.wait(30000);
                if (!isDiscoveryStartFailed) nsdManager.stopServiceDiscovery(discoveryListener);
                resolveListener.wait(3000);
                // Only a non-empty ip, which means onServiceResolved ran, leads to the probe; port
                // is set in that same step, so it is not -1 here.
                if (!discoverResult.ip.isEmpty()) isResolved = testConnection(discoverResult.ip, discoverResult.port);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return isResolved;
    }

    public String getResolvedIp() {
        // Empty until a resolve succeeds in the latest initializeDiscoveryListener call.
        return discoverResult.ip;
    }

    public int getResolvedPort() {
        // -1 until a resolve succeeds in the latest discovery call.
        return discoverResult.port;
    }

    /**
     * Checks reachability only: getByName parses a literal address without a lookup or else
     * resolves the name, then a TCP connect must finish within 20 s, and the socket is closed at
     * once. Any lookup or I/O failure gives false.
     */
    public boolean testConnection(String ip, int port) {

        int timeOut = 20000;

        try {
            Log.i(TAG, "testConnection host: " + ip + " port: " + port);

            InetAddress addr = InetAddress.getByName(ip);
            Log.i(TAG, "Trying to Connect");
            InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
            Log.i(TAG, "socketAddress: "+ sockaddr.toString() + " " + sockaddr.toString().length());

            Socket socket = new Socket();
            socket.connect(sockaddr, timeOut);
            Log.d(TAG, "Connected");
            socket.close();

            return true;
        } catch (UnknownHostException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
