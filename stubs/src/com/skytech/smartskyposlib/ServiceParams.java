package com.skytech.smartskyposlib;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the SmartSkyPos service's parameters of a service operation (none are set by the callers). */
public class ServiceParams implements Parcelable {

    public static final Creator<ServiceParams> CREATOR = new Creator<ServiceParams>() {
        @Override
        public ServiceParams createFromParcel(Parcel in) {
            return new ServiceParams();
        }

        @Override
        public ServiceParams[] newArray(int size) {
            return new ServiceParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
