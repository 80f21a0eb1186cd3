package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.rutoken.Rutoken's native methods: each call goes to {@link QtModel}. */
@Implements(className = "ru.cynelin.shawarma.rutoken.Rutoken", isInAndroidSdk = false)
public class ShadowRutoken {

    @Implementation
    protected static void onTokensUpdated() {
        QtModel.record("onTokensUpdated");
    }
}
