package com.skytech.smartskyposlib;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the SmartSkyPos service's reconciliation answer: code (0 is success), message, host rc, slip. */
public class ReconciliationResult implements Parcelable {

    private final int code;
    private final String message;
    private final String rc;
    private final String slip;

    public ReconciliationResult(int code, String message, String rc, String slip) {
        this.code = code;
        this.message = message;
        this.rc = rc;
        this.slip = slip;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getRc() {
        return rc;
    }

    public String getSlip() {
        return slip;
    }

    public static final Creator<ReconciliationResult> CREATOR = new Creator<ReconciliationResult>() {
        @Override
        public ReconciliationResult createFromParcel(Parcel in) {
            return new ReconciliationResult(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ReconciliationResult[] newArray(int size) {
            return new ReconciliationResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(rc);
        dest.writeString(slip);
    }
}
