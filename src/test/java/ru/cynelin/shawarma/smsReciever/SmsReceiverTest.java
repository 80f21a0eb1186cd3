/*
 * Sends SMS Retriever broadcasts to the app and checks which code the receiver passes to the model
 * through sendCynelinCodeToModel, as recorded by QtModel.
 */
package ru.cynelin.shawarma.smsReciever;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.cynelin.shawarma.host.QtModel;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    @Before
    public void setUp() {
        // Clears recorded calls so that lastCode and the call count see only this test.
        QtModel.clear();
    }

    /**
     * Builds the broadcast the retriever sends, with its status and message, then idles the main
     * looper so the receiver runs before any check.
     */
    private static void deliver(int statusCode, String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object lastCode() {
        List<QtModel.Call> calls = QtModel.calls("sendCynelinCodeToModel");
        // null means the model got no code at all, unlike "", which is sent for an SMS without a
        // code.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).args[0];
    }

    @Test
    public void codeFromRetrievedSmsReachesModel() {
        // Only the four-digit run 4821 is taken from the message and sent.
        deliver(CommonStatusCodes.SUCCESS, "Your code 4821 for signing in\nAbCdEfGhIjK");
        assertEquals("4821", lastCode());
    }

    @Test
    public void smsWithoutCodeSendsEmptyAndTimeoutSendsNothing() {
        // A five-digit run does not count as a code, so an empty string is sent; the timeout then
        // sends nothing, which leaves one call.
        deliver(CommonStatusCodes.SUCCESS, "Your code is 48210, thanks");
        assertEquals("", lastCode());
        deliver(CommonStatusCodes.TIMEOUT, null);
        assertEquals(1, QtModel.calls("sendCynelinCodeToModel").size());
    }
}
