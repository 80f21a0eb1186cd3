/*
 * Tests the screen that turns byte-array extras into a request for the payment app, and turns the
 * app's answer into its own activity result. start() launches the screen with UTF-8 extras and
 * captures the intent it sent for a result. answer() feeds a reply back, and result() checks that
 * the screen finished with the given code. Each operation name maps to a transType number, from
 * 101 for sale to 110 for service operations, with integer fields parsed from the text extras.
 * Answers of a different kind, missing extras and malformed extras each end in RESULT_CANCELED
 * with a message.
 */
package ru.cynelin.shawarma.inpasActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import ru.inpas.opensdk.BaseRequest;
import ru.inpas.opensdk.BaseResponse;
import ru.inpas.opensdk.ITransAPI;
import ru.inpas.opensdk.TransAPIFactory;

@RunWith(RobolectricTestRunner.class)
public class InpasActivityTest {

    /**
     * Reassigned by every start() call, so answer() and result() always act on the most recently
     * started screen.
     */
    private InpasActivity activity;

    /** Starts the screen with extras given as name, value pairs; returns what it sent to the payment app. */
    private Intent start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InpasActivity.class);
        // Extras arrive as name, value pairs, and every value is sent as UTF-8 bytes, so the
        // screen must parse numbers from text; e.g. "15000" becomes the int 15000 in the request.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        activity = Robolectric.buildActivity(InpasActivity.class, intent).setup().get();
        // null when the screen finished without starting a request, which the bad-extras test
        // relies on.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        return sent == null ? null : sent.intent;
    }

    /** The payment app answers the request with an operation type and its own fields. */
    private void answer(Intent request, int operType, Intent reply) {
        // The reply must be delivered with the same intent that was started, so the shadow can
        // match the pending request; every reply also gets rspCode 0.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                reply.putExtra("operType", operType).putExtra("rspCode", 0));
    }

    private Intent result(int resultCode) {
        // isFinishing shows that finish() was called after the result was set.
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Fields are name, value pairs compared with equals against the boxed extra, so 15000 must be
     * an Integer and "643" a String; a null value asserts that the extra is absent.
     */
    private static void assertRequest(Intent request, int type, Object... fields) {
        assertEquals(TransAPIFactory.ACTION_TRANS, request.getAction());
        assertEquals(type, request.getIntExtra("transType", 0));
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i + 1], request.getExtras().get((String) fields[i]));
        }
    }

    @Test
    public void saleGoesToThePaymentAppAndItsAnswerComesBack() {
        Intent request = start("operation", "sale", "amount", "15000", "phone", "+79990001122", "email", "a@b.example");
        // Sale becomes type 101, the screen adds currency code "643", and phone and email are
        // renamed phoneNumber and mailAddress.
        assertRequest(request, 101, "amount", 15000, "currencyCode", "643",
                "phoneNumber", "+79990001122", "mailAddress", "a@b.example");

        // In the result, cardNo is renamed PAN, and the int fields voucherNo, operType and rspCode
        // come back as strings, while amount stays an int.
        answer(request, 101, new Intent().putExtra("amount", request.getIntExtra("amount", 0))
                .putExtra("cardNo", "4111********1111").putExtra("voucherNo", 77).putExtra("rspMsg", "APPROVED"));
        Intent result = result(Activity.RESULT_OK);
        assertEquals("101", result.getStringExtra("operType"));
        assertEquals(15000, result.getIntExtra("amount", 0));
        assertEquals("4111********1111", result.getStringExtra("PAN"));
        assertEquals("77", result.getStringExtra("voucherNo"));
        assertEquals("0", result.getStringExtra("rspCode"));
        assertEquals("APPROVED", result.getStringExtra("rspMsg"));
    }

    @Test
    public void eachOperationSendsItsRequest() {
        // A cancel is type 102; voucherNo, operType and amount are parsed to ints, and amount is
        // also copied into originalAmount.
        assertRequest(start("operation", "cancel", "voucherNo", "12", "operType", "1", "amount", "500",
                        "authCode", "A1", "orgRefNo", "R9", "phone", "p", "email", "e"), 102,
                "voucherNo", 12, "operType", 1, "amount", 500, "originalAmount", 500, "currencyCode", "643",
                "authCode", "A1", "orgRefNo", "R9", "phoneNumber", "p", "mailAddress", "e");
        // A refund is type 103 and also copies amount into originalAmount, but it carries no
        // voucherNo or operType.
        assertRequest(start("operation", "refund", "amount", "700", "authCode", "A2", "orgRefNo", "R8",
                        "phone", "p", "email", "e"), 103,
                "amount", 700, "originalAmount", 700, "currencyCode", "643", "authCode", "A2",
                "orgRefNo", "R8", "phoneNumber", "p", "mailAddress", "e");
        assertRequest(start("operation", "testConnection"), 104);
        assertRequest(start("operation", "settlement"), 105);
        assertRequest(start("operation", "closeDay"), 106);
        assertRequest(start("operation", "loadKeys"), 107);
        assertRequest(start("operation", "printTotalReport", "reprintType", "2"), 108, "reprintType", 2);
        // Reprinting the last receipt and reprinting by number share type 109; only the second
        // carries receiptNo, here 31.
        assertRequest(start("operation", "printLastReceipt"), 109, "receiptNo", null);
        assertRequest(start("operation", "printReceiptByNum", "voucherNo", "31"), 109, "receiptNo", 31);
        // Both deletions share type 110 and differ only in serviceType, 1 or 2.
        assertRequest(start("operation", "deleteAutocancel"), 110, "serviceType", 1);
        assertRequest(start("operation", "deleteBatch"), 110, "serviceType", 2);
    }

    @Test
    public void answersBecomeResultsOnlyForTheRequestedType() {
        Intent request = start("operation", "closeDay");
        // A close-day answer of the matching type 106 passes its report text through to the
        // result.
        answer(request, 106, new Intent().putExtra("reportTextData", "Z 7"));
        assertEquals("Z 7", result(Activity.RESULT_OK).getStringExtra("reportTextData"));

        request = start("operation", "cancel", "voucherNo", "12", "operType", "1", "amount", "500",
                "authCode", "A1", "orgRefNo", "R9", "phone", "p", "email", "e");
        answer(request, 102, new Intent());
        assertEquals("102", result(Activity.RESULT_OK).getStringExtra("operType"));

        request = start("operation", "refund", "amount", "700", "authCode", "A2", "orgRefNo", "R8",
                "phone", "p", "email", "e");
        // The refund was requested as type 103 but answered as a sale, 101, so the screen cancels
        // instead of returning the answer.
        answer(request, 101, new Intent());
        assertEquals("Unknown response type", result(Activity.RESULT_CANCELED).getStringExtra("message"));

        request = start("operation", "sale", "amount", "1", "phone", "p", "email", "e");
        answer(request, 104, new Intent());
        assertEquals("Unknown response type", result(Activity.RESULT_CANCELED).getStringExtra("message"));
    }

    @Test
    public void adminAnswerOfAnotherKindCancels() {
        Intent request = start("operation", "testConnection");
        // The transaction object is replaced after the request was sent, so this stub parses the
        // answer and returns a plain BaseResponse; the screen cancels even though operType 104
        // matches, so a matching operType alone is not enough.
        activity.transaction = new ITransAPI() {
            public void doTrans(BaseRequest r) { }
            public BaseResponse onResult(int requestCode, int resultCode, Intent data) { return new BaseResponse(); }
        };
        answer(request, 104, new Intent());
        assertEquals("Unknown response type", result(Activity.RESULT_CANCELED).getStringExtra("message"));
    }

    @Test
    public void badExtrasCancelWithoutARequest() {
        // The first element of each case is the expected message and the rest are extras: no
        // extras at all, a sale without email, a decimal amount that does not parse as an int, and
        // an unknown operation name.
        String[][] cases = {
                {"NullPointerException"},
                {"NullPointerException", "operation", "sale", "amount", "100", "phone", "p"},
                {"NumberFormatException", "operation", "sale", "amount", "10.50", "phone", "p", "email", "e"},
                {"Unknown exec operation: refundAll!", "operation", "refundAll"},
        };
        for (String[] c : cases) {
            String[] extras = java.util.Arrays.copyOfRange(c, 1, c.length);
            // None of these cases sends a request, so start() returns null before any result is
            // checked.
            assertNull(start(extras));
            assertEquals(c[0], result(Activity.RESULT_CANCELED).getStringExtra("message"));
        }
    }
}
