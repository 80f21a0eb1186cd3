package com.skytech.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the SmartSkyPos service's AIDL transaction callback: progress and QR reads of one operation. */
public interface TransactionCallback extends IInterface {

    void onStateChanged(int code, String message) throws RemoteException;

    void onQrReading(String qr) throws RemoteException;

    abstract class Stub extends Binder implements TransactionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
