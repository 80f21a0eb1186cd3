package com.skytech.smartskyposlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Stand-in for the SmartSkyPos transaction parameters: the amount, and optionally the original
 * RRN (cancel, refund), the receipt number and the buyer's phone for the e-receipt.
 */
public class TransactionParams implements Parcelable {

    private final BigDecimal amount;
    private String rrn;
    private String receiptNumber;
    private String phoneNumber;

    public TransactionParams(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public static final Creator<TransactionParams> CREATOR = new Creator<TransactionParams>() {
        @Override
        public TransactionParams createFromParcel(Parcel in) {
            String amount = in.readString();
            TransactionParams params = new TransactionParams(amount == null ? null : new BigDecimal(amount));
            params.rrn = in.readString();
            params.receiptNumber = in.readString();
            params.phoneNumber = in.readString();
            return params;
        }

        @Override
        public TransactionParams[] newArray(int size) {
            return new TransactionParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount == null ? null : amount.toPlainString());
        dest.writeString(rrn);
        dest.writeString(receiptNumber);
        dest.writeString(phoneNumber);
    }
}
