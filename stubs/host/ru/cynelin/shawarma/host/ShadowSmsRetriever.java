package ru.cynelin.shawarma.host;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for Google Play services, the host program that runs the SMS Retriever on a device:
 * the served SmsRetriever hands out a client whose start succeeds, as with Play services installed.
 * The SMS itself arrives as the SMS_RETRIEVED broadcast. */
@Implements(value = SmsRetriever.class, isInAndroidSdk = false)
public class ShadowSmsRetriever {

    @Implementation
    protected static SmsRetrieverClient getClient(Context context) {
        // A new client makes the library read the app's Play services version from the manifest,
        // once a process, on its own thread and later; read it now, while this app is installed,
        // and not between two tests of the same process.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        return new SmsRetrieverClient(context) {
            @Override
            public Task<Void> startSmsRetriever() {
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
                throw new UnsupportedOperationException("The app does not ask for user consent");
            }
        };
    }
}
