package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.smsReciever.SmsReceiver's native methods: each call goes to {@link QtModel}.
 * It extends Robolectric's shadow of the Android base class, which the class keeps. */
@Implements(className = "ru.cynelin.shawarma.smsReciever.SmsReceiver", isInAndroidSdk = false)
public class ShadowSmsReceiver extends ShadowBroadcastReceiver {

    @Implementation
    protected static void sendCynelinCodeToModel(String code) {
        QtModel.record("sendCynelinCodeToModel", code);
    }
}
