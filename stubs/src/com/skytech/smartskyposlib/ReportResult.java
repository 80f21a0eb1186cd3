package com.skytech.smartskyposlib;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the SmartSkyPos service's report: code (0 is success), message and slip text. */
public class ReportResult implements Parcelable {

    private final int code;
    private final String message;
    private final String slip;

    public ReportResult(int code, String message, String slip) {
        this.code = code;
        this.message = message;
        this.slip = slip;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(slip);
    }
}
