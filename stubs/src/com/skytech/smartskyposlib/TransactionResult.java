package com.skytech.smartskyposlib;

import android.os.Parcel;

import java.math.BigDecimal;

/**
 * Stand-in for the SmartSkyPos transaction result: code (0 is success), message, host rc, the
 * terminal and merchant ids, the RRNs, amount, receipt number and slip text.
 */
public class TransactionResult extends ServiceResult {

    private final String rc;
    private final String terminalId;
    private final String merchantId;
    private final String rrn;
    private final String rrnOriginal;
    private final String alternativeRrn;
    private final BigDecimal amount;
    private final String receiptNumber;
    private final String slip;

    public TransactionResult(int code, String message, String rc, String terminalId, String merchantId,
                             String rrn, String rrnOriginal, String alternativeRrn, BigDecimal amount,
                             String receiptNumber, String slip) {
        super(code, message);
        this.rc = rc;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.rrn = rrn;
        this.rrnOriginal = rrnOriginal;
        this.alternativeRrn = alternativeRrn;
        this.amount = amount;
        this.receiptNumber = receiptNumber;
        this.slip = slip;
    }

    public String getRc() {
        return rc;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getRrn() {
        return rrn;
    }

    public String getRrnOriginal() {
        return rrnOriginal;
    }

    public String getAlternativeRrn() {
        return alternativeRrn;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getSlip() {
        return slip;
    }

    public static final Creator<TransactionResult> CREATOR = new Creator<TransactionResult>() {
        @Override
        public TransactionResult createFromParcel(Parcel in) {
            int code = in.readInt();
            String message = in.readString();
            String rc = in.readString();
            String terminalId = in.readString();
            String merchantId = in.readString();
            String rrn = in.readString();
            String rrnOriginal = in.readString();
            String alternativeRrn = in.readString();
            String amount = in.readString();
            return new TransactionResult(code, message, rc, terminalId, merchantId, rrn, rrnOriginal, alternativeRrn,
                    amount == null ? null : new BigDecimal(amount), in.readString(), in.readString());
        }

        @Override
        public TransactionResult[] newArray(int size) {
            return new TransactionResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rc);
        dest.writeString(terminalId);
        dest.writeString(merchantId);
        dest.writeString(rrn);
        dest.writeString(rrnOriginal);
        dest.writeString(alternativeRrn);
        dest.writeString(amount == null ? null : amount.toPlainString());
        dest.writeString(receiptNumber);
        dest.writeString(slip);
    }
}
