package com.skytech.smartskyposlib;

import android.os.Parcel;

/** Stand-in for the SmartSkyPos service's reconciliation answer: a report with the host's rc. */
public class ReconciliationResult extends ReportResult {

    private final String rc;

    public ReconciliationResult(int code, String message, String rc, String slip) {
        super(code, message, slip);
        this.rc = rc;
    }

    public String getRc() {
        return rc;
    }

    public static final Creator<ReconciliationResult> CREATOR = new Creator<ReconciliationResult>() {
        @Override
        public ReconciliationResult createFromParcel(Parcel in) {
            int code = in.readInt();
            String message = in.readString();
            String slip = in.readString();
            return new ReconciliationResult(code, message, in.readString(), slip);
        }

        @Override
        public ReconciliationResult[] newArray(int size) {
            return new ReconciliationResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(rc);
    }
}
