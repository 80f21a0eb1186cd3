package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.eventsClient.EventsClient's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.eventsClient.EventsClient", isInAndroidSdk = false)
public class ShadowEventsClient {

    @Implementation
    protected static void sendEventToModel(String event) {
        QtModel.record("sendEventToModel", event);
    }
}
