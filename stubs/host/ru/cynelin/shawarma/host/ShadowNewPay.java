package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.newPay.NewPay's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.newPay.NewPay", isInAndroidSdk = false)
public class ShadowNewPay {

    @Implementation
    protected static void sendPaymentEventToModel(String data) {
        QtModel.record("sendPaymentEventToModel", data);
    }

    @Implementation
    protected static void sendConnectionErrorEventToModel(String data) {
        QtModel.record("sendConnectionErrorEventToModel", data);
    }
}
