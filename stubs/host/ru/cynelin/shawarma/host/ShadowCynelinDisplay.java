/*
 * Each native model call is only recorded by name and arguments through QtModel.record; no native
 * code runs.
 */
package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.cynelinDisplay.CynelinDisplay's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.cynelinDisplay.CynelinDisplay", isInAndroidSdk = false)
public class ShadowCynelinDisplay {

    @Implementation
    protected static void sendDiscoverResultToModel(String serviceName, String serviceHost,
                                                    String deviceName, boolean isBusy) {
        QtModel.record("sendDiscoverResultToModel", serviceName, serviceHost, deviceName, isBusy);
    }

    @Implementation
    protected static void sendDiscoverResultUpdatedToModel(String serviceName, String serviceHost,
                                                           String deviceName, boolean isBusy) {
        QtModel.record("sendDiscoverResultUpdatedToModel", serviceName, serviceHost, deviceName, isBusy);
    }

    @Implementation
    protected static void sendDiscoverResultRemovedToModel(String serviceName) {
        QtModel.record("sendDiscoverResultRemovedToModel", serviceName);
    }
}
