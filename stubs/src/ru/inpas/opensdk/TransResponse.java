/*
 * Each getter reads one key straight from the Bundle held as given, with no parsing or checks, so
 * each value is just what the returned Intent carried.
 */
package ru.inpas.opensdk;

import android.os.Bundle;

/**
 * Stand-in for the Inpas open SDK's TransResponse: the payment app's answer, read from the
 * extras of the Intent it returned (missing fields read as null, 0 or false).
 */
public class TransResponse extends BaseResponse {

    private final Bundle extras;

    TransResponse(Bundle extras) {
        this.extras = extras;
    }

    public int getOperType() { return extras.getInt("operType"); }
    public String getMerchantName() { return extras.getString("merchantName"); }
    public String getMerchantId() { return extras.getString("merchantId"); }
    public String getTerminalId() { return extras.getString("terminalId"); }
    public String getCardNo() { return extras.getString("cardNo"); }
    public String getExpireDate() { return extras.getString("expireDate"); }
    public String getPaymentSystemName() { return extras.getString("paymentSystemName"); }
    public String getAppLabel() { return extras.getString("appLabel"); }
    public int getCardType() { return extras.getInt("cardType"); }
    public int getVoucherNo() { return extras.getInt("voucherNo"); }
    public int getBatchNo() { return extras.getInt("batchNo"); }
    public String getRefNo() { return extras.getString("refNo"); }
    public String getTransTime() { return extras.getString("transTime"); }
    public int getAmount() { return extras.getInt("amount"); }
    public String getAuthCode() { return extras.getString("authCode"); }
    public String getReportTextData() { return extras.getString("reportTextData"); }
    public String getTransactionId() { return extras.getString("transactionId"); }
    public String getTvr() { return extras.getString("tvr"); }
    public String getTsi() { return extras.getString("tsi"); }
    public boolean getSignatureFlag() { return extras.getBoolean("signatureFlag"); }
    public boolean getEnterPinFlag() { return extras.getBoolean("enterPinFlag"); }
    public boolean getNoCvmFlag() { return extras.getBoolean("noCvmFlag"); }
    public boolean getCdCvmPerformedFlag() { return extras.getBoolean("cdCvmPerformedFlag"); }
    public int getRspCode() { return extras.getInt("rspCode"); }
    public String getRspMsg() { return extras.getString("rspMsg"); }
    public String getAppId() { return extras.getString("appId"); }
}
