package com.skytech.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the SmartSkyPos service's AIDL state callback: the service reports each state change. */
public interface StateCallback extends IInterface {

    void onStateChanged(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements StateCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
