/*
 * Stand-in for the Multisoft fiscal core SDK's IOismResultCallback (an AIDL callback): the core
 * delivers the marking-code (OISM) check answer through OismResult.
 */
package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOismResultCallback extends IInterface {
    void OismResult(int checkResult, int processingResultCodes, String requestDateTime, String processingMode, String codeType, String oismResponse, String commodityId, String queryResult) throws RemoteException;

    abstract class Stub extends Binder implements IOismResultCallback {
    }
}
