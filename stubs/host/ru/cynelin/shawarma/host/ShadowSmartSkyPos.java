/*
 * Both native calls are only recorded through QtModel.record; no native code runs.
 */
package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.smartSkyPos.SmartSkyPos's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.smartSkyPos.SmartSkyPos", isInAndroidSdk = false)
public class ShadowSmartSkyPos {

    @Implementation
    protected static void sendIsConnectedChangedToModel(boolean is_connected) {
        QtModel.record("sendIsConnectedChangedToModel", is_connected);
    }

    @Implementation
    protected static void sendTransactionResultToModel(int result_code, double amount, String message,
                                                       String rrn, String slip) {
        QtModel.record("sendTransactionResultToModel", result_code, amount, message, rrn, slip);
    }
}
