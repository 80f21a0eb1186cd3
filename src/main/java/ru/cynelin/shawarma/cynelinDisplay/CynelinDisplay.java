/*
 * Discovers displays advertised over DNS-SD under one service type and reports them to native
 * model code. The single static listener takes each found service, resolves services one after
 * another through a queue and a busy flag, and passes the service name, host text, device name and
 * busy flag to the model; lost services are reported by name. Discovery counts as running while
 * the static manager is non-null: startServiceDiscovery sets it, stopServiceDiscovery asks the
 * platform to stop, and m_stopping with m_restart handle a start that arrives before the stop is
 * confirmed. All state is static, so every instance shares one discovery.
 */
package ru.cynelin.shawarma.cynelinDisplay;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

public class CynelinDisplay {
    private static final String TAG = CynelinDisplay.class.getSimpleName();
    private static final String m_serviceType = "_startdisplay._tcp.";
    private static NsdManager m_nsdManager;
    /**
     * Set from stopServiceDiscovery until onDiscoveryStopped: the listener stays registered till
     * then. A start in between sets m_restart, and onDiscoveryStopped starts discovery again.
     */
    private static boolean m_stopping;
    /**
     * Cleared by stopServiceDiscovery, so a start followed by a stop while stopping leaves
     * discovery off.
     */
    private static boolean m_restart;
    /**
     * Many platform versions resolve one service at a time: found services wait here in turn.
     */
    private static final Queue<NsdServiceInfo> m_toResolve = new ArrayDeque<>();
    /**
     * True from a resolveService call until its listener answers; while it is true, newly found
     * services are queued instead of resolved.
     */
    private static boolean m_resolving;

    /**
     * Implemented in native code; called once per resolved service that has a non-empty device
     * name.
     */
    private static native void sendDiscoverResultToModel(String serviceName, String serviceHost,
                                                         String deviceName, boolean isBusy);
    private static native void sendDiscoverResultUpdatedToModel(String serviceName,
                                                                String serviceHost,
                                                                String deviceName, boolean isBusy);
    /**
     * Called from onServiceLost with the service name only.
     */
    private static native void sendDiscoverResultRemovedToModel(String serviceName);

    /**
     * One listener serves every discovery run, including restarts from onDiscoveryStopped, and it
     * re-enters its own onServiceFound to drain the resolve queue.
     */
    private static NsdManager.DiscoveryListener m_discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d(TAG, "onDiscoveryStarted: regType: " + regType);
        }
        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
            // The type must match the string exactly, trailing dot included; services of other
            // types are only logged.
            if(!nsdServiceInfo.getServiceType().equals(m_serviceType)) {
                Log.d(TAG, "onServiceFound: Unknown Service Type: " + nsdServiceInfo.getServiceType());
            } else {
                Log.d(TAG, "onServiceFound: Service from peer. NsdServiceInfo: " + nsdServiceInfo.toString());
                // The service waits in the queue, and the pending resolve feeds it back through
                // this method when it ends.
                if (m_resolving) {
                    m_toResolve.add(nsdServiceInfo);
                    return;
                }
                m_resolving = true;
                // Each service gets its own resolve listener, and both outcomes of it clear the
                // busy flag and take the next queued service.
                m_nsdManager.resolveService(nsdServiceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                        Log.d(TAG, "onServiceResolved: NsdServiceInfo: " + nsdServiceInfo.toString());
                        Log.d(TAG, "nsdServiceInfo.getAttributes(): " + nsdServiceInfo.getAttributes());
                        // A missing attribute, or one without a value, reads as empty text.
                        byte[] deviceNameValue = nsdServiceInfo.getAttributes().get("deviceName");
                        byte[] isBusyValue = nsdServiceInfo.getAttributes().get("isBusy");
                        String deviceName = deviceNameValue == null ? "" : new String(deviceNameValue);
                        // isBusy is true only for text that Boolean.valueOf reads as true,
                        // ignoring case: "TRUE" gives true, while "1" or "yes" gives false.
                        boolean isBusy = isBusyValue != null && Boolean.valueOf(new String(isBusyValue));
                        Log.d(TAG, "deviceName: " + deviceName);
                        Log.d(TAG, "isBusy: " + isBusy);
                        // Services without a device name are resolved but never reported, so they
                        // never reach the model.
                        if (!deviceName.isEmpty()) {
                            CynelinDisplay.sendDiscoverResultToModel(nsdServiceInfo.getServiceName(),
                                                                      String.valueOf(nsdServiceInfo.getHost()),
                                                                      deviceName, isBusy);
                        }
                        // The flag is cleared before the next queued service is taken, so the
                        // re-entered onServiceFound resolves it instead of queuing it again.
                        m_resolving = false;
                        if (!m_toResolve.isEmpty()) m_discoveryListener.onServiceFound(m_toResolve.poll());
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                        Log.d(TAG, "onResolveFailed: NsdServiceInfo: " + nsdServiceInfo.toString() +
                                ", errorCode: " + i);
                        m_resolving = false;
                        // A failed resolve still moves on to the next queued service, so one
                        // failure does not stall the queue.
                        if (!m_toResolve.isEmpty()) m_discoveryListener.onServiceFound(m_toResolve.poll());
                    }
                });
            }
        }
        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
            Log.d(TAG, "onDiscoveryStopped: nsdServiceInfo: " + nsdServiceInfo.toString());
            // Removal is reported whether or not this service was ever reported as found.
            CynelinDisplay.sendDiscoverResultRemovedToModel(nsdServiceInfo.getServiceName());
        }
        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "onDiscoveryStopped: serviceType: " + serviceType);
            // Clearing the manager marks discovery as not running, so a later
            // startServiceDiscovery can begin again, unless one already came while stopping.
            m_stopping = false;
            // Services still queued from the stopped run are dropped, not resolved after the stop.
            m_toResolve.clear();
            if (m_restart) {
                m_restart = false;
                // The restart reuses the same manager and this same listener.
                m_nsdManager.discoverServices(m_serviceType, NsdManager.PROTOCOL_DNS_SD, this);
            } else m_nsdManager = null;
        }
        @Override
        public void onStartDiscoveryFailed(String serviceType, int i) {
            Log.d(TAG, "onStartDiscoveryFailed: serviceType: " + serviceType + ", errorCode: " + i);
            // Clearing the manager lets the next startServiceDiscovery try again from the start.
            m_nsdManager = null;
        }
        @Override
        public void onStopDiscoveryFailed(String serviceType, int i) {
            Log.d(TAG, "onStopDiscoveryFailed: serviceType: " + serviceType + ", errorCode: " + i);
            // The listener is released all the same.
            onDiscoveryStopped(serviceType);
        }
    };

    private void startServiceDiscovery(Context context) {
        // A non-null manager means discovery is running or stopping; a second start while it runs
        // does nothing.
        if(m_nsdManager == null) {
            Log.w(TAG, "startServiceDiscovery");
            // The manager comes from the given context only on a fresh start; a restart reuses the
            // one already held.
            m_nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            m_nsdManager.discoverServices(m_serviceType, NsdManager.PROTOCOL_DNS_SD, m_discoveryListener);
        } else if (m_stopping) m_restart = true;
    }

    private void stopServiceDiscovery() {
        if(m_nsdManager != null && !m_stopping) {
            Log.w(TAG, "stopServiceDiscovery");
            // The manager is cleared in onDiscoveryStopped, once the listener is released.
            m_stopping = true;
            m_nsdManager.stopServiceDiscovery(m_discoveryListener);
        }
        // Any pending restart is cancelled, even while an earlier stop is still in progress.
        m_restart = false;
    }
}
