package com.skytech.smartskyposlib;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the SmartSkyPos service's answer to a service operation: code (0 is success) and message. */
public class ServiceResult implements Parcelable {

    private final int code;
    private final String message;

    public ServiceResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static final Creator<ServiceResult> CREATOR = new Creator<ServiceResult>() {
        @Override
        public ServiceResult createFromParcel(Parcel in) {
            return new ServiceResult(in.readInt(), in.readString());
        }

        @Override
        public ServiceResult[] newArray(int size) {
            return new ServiceResult[size];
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
    }
}
