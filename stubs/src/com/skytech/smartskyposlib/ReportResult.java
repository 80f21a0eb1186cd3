package com.skytech.smartskyposlib;

import android.os.Parcel;

/** Stand-in for the SmartSkyPos service's report: a service result with its slip text. */
public class ReportResult extends ServiceResult {

    private final String slip;

    public ReportResult(int code, String message, String slip) {
        super(code, message);
        this.slip = slip;
    }

    public String getSlip() {
        return slip;
    }

    public static final Creator<ReportResult> CREATOR = new Creator<ReportResult>() {
        @Override
        public ReportResult createFromParcel(Parcel in) {
            return new ReportResult(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public ReportResult[] newArray(int size) {
            return new ReportResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(slip);
    }
}
