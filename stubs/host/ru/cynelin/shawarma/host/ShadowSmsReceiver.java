package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.smsReciever.SmsReceiver's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.smsReciever.SmsReceiver", isInAndroidSdk = false)
public class ShadowSmsReceiver {

    @Implementation
    protected static void sendCynelinCodeToModel(String code) {
        QtModel.record("sendCynelinCodeToModel", code);
    }
}
