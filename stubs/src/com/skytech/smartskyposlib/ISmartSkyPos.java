package com.skytech.smartskyposlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the SmartSkyPos service's AIDL interface. Stub is what the service returns from
 * onBind; asInterface gives the service behind an in-process binder (the stand-in service runs in
 * this process), and null for any other binder.
 */
public interface ISmartSkyPos extends IInterface {

    void registerStateCallback(StateCallback callback) throws RemoteException;

    void unregisterStateCallback(StateCallback callback) throws RemoteException;

    int getState() throws RemoteException;

    TransactionResult cancelLast(TransactionParams params, TransactionCallback callback) throws RemoteException;

    ReconciliationResult reconciliation() throws RemoteException;

    ServiceResult testHostConnection(ServiceParams params) throws RemoteException;

    ReportResult report() throws RemoteException;

    ReportResult fullReport() throws RemoteException;

    ServiceResult serviceMenu() throws RemoteException;

    abstract class Stub extends Binder implements ISmartSkyPos {

        private static final String DESCRIPTOR = "com.skytech.smartskyposlib.ISmartSkyPos";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartSkyPos asInterface(IBinder binder) {
            return binder == null ? null : (ISmartSkyPos) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
