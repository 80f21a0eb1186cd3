/*
 * Runs one payment-terminal operation requested by the launching app and hands the terminal's
 * answer back as this activity's result. onCreate builds the SDK handle and reads the launch
 * extras, then request() picks one of twelve operation builders by the "operation" extra, and each
 * builder fills in an SDK request and sends it with doTrans. The reply comes back through
 * onActivityResult, where parseResponse decodes it with the same handle and copies its fields into
 * a result Intent before the activity finishes. The operation name is kept in a field so the reply
 * can be matched against it. A missing extra or a non-numeric number ends the activity with
 * RESULT_CANCELED and a message.
 */
package ru.cynelin.shawarma.inpasActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import ru.inpas.opensdk.BaseResponse;
import ru.inpas.opensdk.CancelMsg;
import ru.inpas.opensdk.CheckConnectMsg;
import ru.inpas.opensdk.CloseDayMsg;
import ru.inpas.opensdk.ITransAPI;
import ru.inpas.opensdk.LoadKeyMsg;
import ru.inpas.opensdk.PrintTotalMsg;
import ru.inpas.opensdk.PrintTransMsg;
import ru.inpas.opensdk.RefundMsg;
import ru.inpas.opensdk.SaleMsg;
import ru.inpas.opensdk.ServiceMsg;
import ru.inpas.opensdk.SettleMsg;
import ru.inpas.opensdk.TransAPIFactory;
import ru.inpas.opensdk.TransResponse;

public class InpasActivity extends Activity {

    private final String TAG = "[Inpas]";

    /**
     * Used as the currency on the sale, cancel and refund requests, and on no other request.
     */
    private static final String RUB = "643";
    /**
     * Created in onCreate and used twice: doTrans sends the request, and onResult later decodes
     * the reply.
     */
    ITransAPI transaction = null;
    /**
     * Every input is read from these extras as a UTF-8 byte array through getExtraValue.
     */
    Bundle extras_ = null;
    /**
     * Set once in request() and read again when the reply arrives, to choose the parsing branch
     * and to check the reply type.
     */
    String operation_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        try {
            // Both transaction and extras_ must be set before request(), because every builder
            // uses them.
            transaction = TransAPIFactory.createTransAPI(this);

            extras_ = getIntent().getExtras();

            // A missing extra makes getExtraValue throw NullPointerException, and a bad number
            // makes Integer.parseInt throw NumberFormatException; both are turned into a cancelled
            // result below.
            request();
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.getMessage());
            exit(Activity.RESULT_CANCELED, "NullPointerException");
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
            exit(Activity.RESULT_CANCELED, "NumberFormatException");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The same two exception types are caught here, because decoding the reply also reads
            // operation_ and the response fields.
            parseResponse(requestCode, resultCode, data);
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.getMessage());
            exit(Activity.RESULT_CANCELED, "NullPointerException");
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.getMessage());
            exit(Activity.RESULT_CANCELED, "NumberFormatException");
        }
    }

    /**
     * Any name outside the twelve listed finishes the activity at once with RESULT_CANCELED, so
     * doTrans is never called for it.
     */
    private void request() {
        operation_ = getExtraValue("operation");
        Log.i(TAG, "request operation: " + operation_);

        if (operation_.equals("sale")) {
            sale();
        } else if (operation_.equals("cancel")) {
            cancel();
        } else if (operation_.equals("refund")) {
            refund();
        } else if (operation_.equals("testConnection")) {
            testConnection();
        } else if (operation_.equals("settlement")) {
            settlement();
        } else if (operation_.equals("closeDay")) {
            closeDay();
        } else if (operation_.equals("loadKeys")) {
            loadKeys();
        } else if (operation_.equals("printTotalReport")) {
            printTotalReport();
        } else if (operation_.equals("printLastReceipt")) {
            printLastReceipt();
        } else if (operation_.equals("printReceiptByNum")) {
            printReceiptByNum();
        } else if (operation_.equals("deleteAutocancel")) {
            deleteAutocancel();
        } else if (operation_.equals("deleteBatch")) {
            deleteBatch();
        } else {
            Log.e(TAG, "Unknown exec operation: " + operation_ + "!");
            exit(Activity.RESULT_CANCELED, "Unknown exec operation: " + operation_ + "!");
        }

    }

    /**
     * Only these three operations get a TransResponse whose type is checked against the request;
     * the others take the admin branch of parseResponse.
     */
    private final boolean isFinancialOperation() {
        return operation_.equals("sale") || operation_.equals("cancel") || operation_.equals("refund");
    }

    private void sale() {
        Log.i(TAG, "sale");
        SaleMsg.Request request = new SaleMsg.Request();

        // The amount must be an integer string: "15000" gives 15000, while "150.00" throws
        // NumberFormatException and the sale is never sent.
        request.setAmount(Integer.parseInt(getExtraValue("amount")));
        request.setCurrencyCode(RUB);
        // Phone and email are also required, since getExtraValue fails with NullPointerException
        // when a key is absent.
        request.setPhoneNumber(getExtraValue("phone"));
        request.setMailAddress(getExtraValue("email"));

        Log.i(TAG, "--- SALE REQUEST: Amount = " + request.getAmount() + " Currency = " + request.getCurrencyCode()
                + " Phone number = " + request.getPhoneNumber() + " Mail address = " + request.getMailAddress());

        transaction.doTrans(request);
    }

    private void cancel() {
        Log.i(TAG, "cancel");
        CancelMsg.Request request = new CancelMsg.Request();

        request.setVoucherNo(Integer.parseInt(getExtraValue("voucherNo")));
        request.setOperType(Integer.parseInt(getExtraValue("operType")));
        request.setAmount(Integer.parseInt(getExtraValue("amount")));
        // The original amount is copied from the amount just parsed, so "500" sets both fields to
        // 500.
        request.setOriginalAmount(request.getAmount());
        request.setCurrency(RUB);
        request.setAuthCode(getExtraValue("authCode"));
        request.setOrgRefNo(getExtraValue("orgRefNo"));
        request.setPhoneNumber(getExtraValue("phone"));
        request.setMailAddress(getExtraValue("email"));

        // The request is logged after sending, and the values logged are read back from it.
        transaction.doTrans(request);

        Log.d(TAG, "--- CANCEL REQUEST: voucherNo: " + request.getVoucherNo() +
                " amount: " + request.getAmount() +
                " phone: " + request.getPhoneNumber() + " email: " + request.getMailAddress() +
                " orgRefNo: " + request.getOrgRefNo() + " originalAmount: " + request.getOriginalAmount());
    }

    private void refund() {
        Log.i(TAG, "refund");
        RefundMsg.Request request = new RefundMsg.Request();

        request.setAmount(Integer.parseInt(getExtraValue("amount")));
        // As with cancel, the original amount is always equal to the amount given.
        request.setOrgAmount(request.getAmount());
        request.setCurrency(RUB);
        request.setAuthCode(getExtraValue("authCode"));
        request.setOrgRefNo(getExtraValue("orgRefNo"));
        request.setPhoneNumber(getExtraValue("phone"));
        request.setMailAddress(getExtraValue("email"));

        transaction.doTrans(request);

        Log.d(TAG, "--- CANCEL REQUEST: amount: " + request.getAmount() +
                " phone: " + request.getPhoneNumber() + " email: " + request.getMailAddress() +
                " orgRefNo: " + request.getOrgRefNo() + " originalAmount: " + request.getOrgAmount());
    }

    private void testConnection() {
        CheckConnectMsg.Request request = new CheckConnectMsg.Request();

        // Connection check, settlement, close-day and key loading send a request with no fields
        // set.
        transaction.doTrans(request);

        Log.d(TAG, "--- CHECK CONNECT REQUEST");
    }

    private void settlement() {
        SettleMsg.Request request = new SettleMsg.Request();

        transaction.doTrans(request);

        Log.d(TAG, "--- SETTLEMEN REQUEST");
    }

    private void closeDay() {
        CloseDayMsg.Request request = new CloseDayMsg.Request();

        transaction.doTrans(request);

        Log.d(TAG, "--- CLOSE DAY REQUEST");
    }

    private void loadKeys() {
        LoadKeyMsg.Request request = new LoadKeyMsg.Request();

        transaction.doTrans(request);

        Log.d(TAG, "--- LOAD KEYS REQUEST");
    }

    private void printTotalReport() {
        PrintTotalMsg.Request request = new PrintTotalMsg.Request();
        // reprintType is a required integer extra and goes into the request unchanged.
        request.setReprintType(Integer.parseInt(getExtraValue("reprintType")));

        transaction.doTrans(request);

        Log.d(TAG, "--- PRINT TOTAL REPORT REQUEST");
    }

    private void printLastReceipt() {
        // Uses the same message type as printReceiptByNum, but with no receipt number set.
        PrintTransMsg.Request request = new PrintTransMsg.Request();

        transaction.doTrans(request);

        Log.d(TAG, "--- PRINT LAST RECEIPT REQUEST");
    }

    private void printReceiptByNum() {
        PrintTransMsg.Request request = new PrintTransMsg.Request();
        // The receipt number comes from the "voucherNo" extra, the same key that cancel uses.
        request.setReceiptNo(Integer.parseInt(getExtraValue("voucherNo")));

        transaction.doTrans(request);

        Log.d(TAG, "--- PRINT RECEIPT BY NUMBER REQUEST. Receipt number = " + request.getReceiptNo());
    }

    private void deleteAutocancel() {
        ServiceMsg.Request request = new ServiceMsg.Request();

        // service type 1: delete autocancel
        request.setServiceType(1);

        transaction.doTrans(request);

        Log.d(TAG, "--- SERVICE OPERATION REQUEST - DELETE_AUTOCANCEL");

    }

    private void deleteBatch() {
        ServiceMsg.Request request = new ServiceMsg.Request();

        // service type 2: delete batch
        request.setServiceType(2);

        transaction.doTrans(request);

        Log.d(TAG, "--- SERVICE OPERATION REQUEST - DELETE_BATCH");
    }

    /**
     * Copies every response field into the result Intent and finishes with RESULT_OK. RESULT_OK
     * only means that a reply was decoded, so the caller must read rspCode and rspMsg for the
     * outcome. Int and long fields are stored as decimal strings, and the other fields keep the
     * type their getter returns.
     */
    private void parseResponse(TransResponse resp) {
        Log.d(TAG, "parseSaleResponse");
        Intent data = new Intent();
        // An operation type of 101 is stored as the string "101".
        data.putExtra("operType", Integer.toString(resp.getOperType()));
        Log.d(TAG, "RESPONSE DATA:");
        Log.d(TAG, "Merchant Name :" + resp.getMerchantName());
        data.putExtra("merchantName", resp.getMerchantName());
        Log.d(TAG, "Merchant Id :" + resp.getMerchantId());
        data.putExtra("merchantId", resp.getMerchantId());
        Log.d(TAG, "Terminal Id :" + resp.getTerminalId());
        data.putExtra("terminalId", resp.getTerminalId());
        // The card number, the expiry date and, further down, the auth code go into the result but
        // are not logged.
        data.putExtra("PAN", resp.getCardNo());
        data.putExtra("expireDate", resp.getExpireDate());
        Log.d(TAG, "Payment System :" + resp.getPaymentSystemName());
        data.putExtra("paymentSystemName", resp.getPaymentSystemName());
        Log.d(TAG, "App Label :" + resp.getAppLabel());
        data.putExtra("appLabel", resp.getAppLabel());
        Log.d(TAG, "Card Type :" + resp.getCardType());
        data.putExtra("cardType", Integer.toString(resp.getCardType()));
        Log.d(TAG, "voucherNo :" + resp.getVoucherNo());
        data.putExtra("voucherNo", Long.toString(resp.getVoucherNo()));
        Log.d(TAG, "Batch Number :" + resp.getBatchNo());
        data.putExtra("batchNo", Long.toString(resp.getBatchNo()));
        Log.d(TAG, "RRN :" + resp.getRefNo());
        data.putExtra("refNo", resp.getRefNo());
        Log.d(TAG, "Transaction Time:" + resp.getTransTime());
        data.putExtra("transTime", resp.getTransTime());
        Log.d(TAG, "Amount :" + resp.getAmount());
        // The amount is stored as getAmount returns it, without the string conversion used for
        // voucherNo or rspCode, so the caller must read it with the matching type.
        data.putExtra("amount", resp.getAmount());
        data.putExtra("authCode", resp.getAuthCode());
        Log.d(TAG, "Report Text Data:" + resp.getReportTextData());
        data.putExtra("reportTextData", resp.getReportTextData());
        Log.d(TAG, "Transaction Id :" + resp.getTransactionId());
        data.putExtra("transactionId", resp.getTransactionId());
        Log.d(TAG, "TVR :" + resp.getTvr());
        data.putExtra("tvr", resp.getTvr());
        Log.d(TAG, "TSI :" + resp.getTsi());
        data.putExtra("tsi", resp.getTsi());
        Log.d(TAG, "Signature Flag :" + resp.getSignatureFlag());
        data.putExtra("signatureFlag", resp.getSignatureFlag());
        Log.d(TAG, "EnterPinFlag :" + resp.getEnterPinFlag());
        data.putExtra("enterPinFlag", resp.getEnterPinFlag());
        Log.d(TAG, "NoCvm Flag :" + resp.getNoCvmFlag());
        data.putExtra("noCvmFlag", resp.getNoCvmFlag());
        Log.d(TAG, "Cd Cvm Flag :" + resp.getCdCvmPerformedFlag());
        data.putExtra("cdCvmPerformedFlag", resp.getCdCvmPerformedFlag());
        Log.d(TAG, "Response Code :" + resp.getRspCode());
        data.putExtra("rspCode", Integer.toString(resp.getRspCode()));
        Log.d(TAG, "Response Message:" + resp.getRspMsg());
        data.putExtra("rspMsg", resp.getRspMsg());
        Log.d(TAG, "Application Id :" + resp.getAppId());
        data.putExtra("appId", resp.getAppId());

        // This exit finishes the activity, and the caller below relies on isFinishing() to see
        // that a result was already set.
        exit(Activity.RESULT_OK, data);
    }

    /**
     * Both branches pass the raw activity result to transaction.onResult. The financial branch
     * then also checks that the reply type matches operation_.
     */
    private void parseResponse(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "parseResponse: resultCode = " + resultCode + ", requestCode = " + requestCode);

        if (isFinancialOperation()) {
            // The cast is done without a check, because the financial branch expects a
            // TransResponse.
            TransResponse resp = (TransResponse) transaction.onResult(requestCode, resultCode, data);

            Log.d(TAG, "Financial response type: " + resp.getOperType());

            // 101: sale, 102: cancel, 103: refund
            switch (resp.getOperType()) {
                // A response is returned only when its type matches the requested operation; a
                // known type that does not match is cancelled after the switch.
                case 101:
                    if (operation_.equals("sale")) {
                        parseResponse(resp);
                    }
                    break;
                case 102:
                    if (operation_.equals("cancel")) {
                        parseResponse(resp);
                    }
                    break;
                case 103:
                    if (operation_.equals("refund")) {
                        parseResponse(resp);
                    }
                    break;
                default:
                    exit(Activity.RESULT_CANCELED, "Unknown response type");
                    break;
            }
            // This catches a known type that does not match the request. For example, operType 102
            // while operation_ is "sale" skips parseResponse, so the activity is not finishing and
            // gets cancelled here. The default case has already called exit, so this does not run
            // a second time.
            if (!isFinishing())
                exit(Activity.RESULT_CANCELED, "Unknown response type");
        } else {
            // Admin replies are checked with instanceof rather than cast directly.
            BaseResponse resp = transaction.onResult(requestCode, resultCode, data);

            // Only a TransResponse is turned into a result; any other response type is cancelled.
            if (resp instanceof TransResponse) {

                TransResponse transresp = (TransResponse) resp;

                // There is no type check here: any TransResponse is returned, whatever its
                // operType.
                Log.d(TAG, "Admin response type: " + transresp.getOperType());

                parseResponse(transresp);
            } else {
                exit(Activity.RESULT_CANCELED, "Unknown response type");
            }
        }
    }

    /**
     * Throws NullPointerException if the launch intent had no extras or if the key is missing,
     * because the String constructor gets a null array. Only the key is logged, never the value.
     */
    private String getExtraValue(String key) {
        String value = new String(extras_.getByteArray(key), StandardCharsets.UTF_8);
        Log.d(TAG, "getExtraValue key: " + key);
        return value;
    }

    /**
     * The result Intent carries only a "message" extra, so callers tell failures apart by this
     * text.
     */
    private void exit(int res, String msg) {
        Log.w(TAG, "exit res: " + res + " msg: " + msg);
        Intent data = new Intent();

        data.putExtra("message", msg);
        setResult(res, data);

        super.finish();
    }

    /**
     * Sets the Intent that parseResponse built as the result, unchanged, and finishes.
     */
    private void exit(int res, Intent data) {
        Log.w(TAG, "exitIntent res: " + res);

        setResult(res, data);

        super.finish();
    }
}
