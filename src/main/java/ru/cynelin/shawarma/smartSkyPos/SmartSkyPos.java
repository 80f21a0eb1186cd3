/*
 * Connects a native model, through JNI calls, to a card-payment service reached over an Android
 * bound-service interface, with all state held in static fields. setActivity must supply an
 * activity before connect can bind. Once the binding comes up, the service proxy is stored and a
 * state callback is registered, and each state change pushes a connected flag to the native side.
 * Payments, cancels and refunds open the library's payment screen for a result, which the host
 * activity must hand to onTransactionResult. Other operations call the service directly and keep
 * the latest result in static fields, whose getters return "" when nothing is stored.
 */
package ru.cynelin.shawarma.smartSkyPos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.skytech.smartskyposlib.ISmartSkyPos;
import com.skytech.smartskyposlib.ReconciliationResult;
import com.skytech.smartskyposlib.ReportResult;
import com.skytech.smartskyposlib.ServiceParams;
import com.skytech.smartskyposlib.ServiceResult;
import com.skytech.smartskyposlib.State;
import com.skytech.smartskyposlib.StateCallback;
import com.skytech.smartskyposlib.TransactionCallback;
import com.skytech.smartskyposlib.TransactionParams;
import com.skytech.smartskyposlib.TransactionResult;
import com.skytech.smartskyposlib.ui.SkyPaymentActivityV2;

import java.math.BigDecimal;

public class SmartSkyPos {

    private static final String TAG = "[SmartSkyPos]";

    /**
     * Proxy to the bound service: null until onServiceConnected runs and again after a disconnect,
     * and every method that calls the service checks it first.
     */
    private static ISmartSkyPos m_smartSkyPos;
    /**
     * Host activity used both to bind the service and to start the payment screen; only
     * setActivity assigns it, and it ignores null, so a stored activity is never cleared.
     */
    private static Activity m_activity;
    /**
     * Built lazily by connect and dropped by disconnect, so repeated connect calls reuse one
     * connection object until the next disconnect.
     */
    private static ServiceConnection m_serviceConnection;
    /**
     * Any code other than STOPPED's is reported to the native model as connected, so a ready
     * service and a busy one both send true.
     */
    private static StateCallback m_stateCallback = new StateCallback.Stub() {
        @Override
        public void onStateChanged(int code, String message) throws RemoteException {
            Log.d(TAG, "onStateChanged: " + message);
            sendIsConnectedChangedToModel(code != State.STOPPED.getCode());
        }
    };

    /**
     * Passed only to cancelLast; it logs progress and QR readings, and nothing from it reaches the
     * native model.
     */
    private static TransactionCallback m_transactionCallback = new TransactionCallback.Stub() {
        @Override
        public void onStateChanged(int code, String message) throws RemoteException
        {
            Log.d(TAG, "TransactionCallback onStateChanged: " + message);
        }

        @Override
        public void onQrReading(String s) throws RemoteException
        {
            Log.d(TAG, "TransactionCallback onQrReading: " + s);
        }
    };

    /**
     * Each field holds the latest result of its kind for the getters below; a call that fails with
     * RemoteException leaves the earlier value in place.
     */
    private static ReconciliationResult m_reconciliationResult = null;
    /**
     * Written by both cancelLast and onTransactionResult, so the transaction getters show
     * whichever of the two stored a value last.
     */
    private static TransactionResult m_transactionResult = null;
    /**
     * Written by both testHostConnection and serviceMenu.
     */
    private static ServiceResult m_serviceResult = null;
    /**
     * Written by both report and fullReport.
     */
    private static ReportResult m_reportResult = null;

    /**
     * Request code passed to startActivityForResult in payment; the host's result handler can
     * match on it before calling onTransactionResult.
     */
    public static final int REQUEST_SMART_SKY_POS = 236467;
    /**
     * Same value onTransactionResult sends when no transactionResult comes back.
     */
    public static final int RESULT_FAILED = -1;

    public static void setActivity(Activity activity)
    {
        // A null argument is ignored, so the activity stored earlier is kept.
        if (activity != null)
            m_activity = activity;
    }

    public static boolean connect()
    {
        Log.d(TAG, "connect");

        // Reusing the existing connection object means a second connect binds with the same object
        // instead of creating another one.
        if (m_serviceConnection == null)
        {
            m_serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected: " + name);
                    // asInterface turns the raw binder into the typed proxy. Registration must
                    // come after this assignment, because registerStateCallback does nothing while
                    // the proxy is null.
                    m_smartSkyPos = ISmartSkyPos.Stub.asInterface(service);
                    registerStateCallback();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.e(TAG, "onServiceDisconnected: " + name);
                    // Runs before the proxy is cleared, because unregisterStateCallback does
                    // nothing once it is null; a RemoteException from the dead binder is only
                    // logged there.
                    unregisterStateCallback();
                    // The proxy is dead; onServiceConnected stores a new one when the service
                    // comes back.
                    m_smartSkyPos = null;
                    // The native side learns of the loss here rather than through the state
                    // callback.
                    sendIsConnectedChangedToModel(false);
                }
            };
        }

        // The action together with an explicit package selects the payment service app;
        // BIND_AUTO_CREATE creates the service for as long as the binding exists.
        Intent intent = new Intent("com.skytech.smartskypos.ISmartSkyPos");
        intent.setPackage("com.skytech.smartskypos");
        // True means only that binding started; the proxy arrives later in onServiceConnected, and
        // isReady stays false until then.
        boolean ret = (m_activity != null &&
                m_activity.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE));

        if (!ret)
        {
            Log.e(TAG, "connect failed!");
        }

        return ret;
    }

    public static void disconnect()
    {
        Log.d(TAG, "disconnect");

        // Runs first, while the proxy is still set, so the callback is removed from the service
        // before unbinding.
        unregisterStateCallback();

        if (m_serviceConnection != null)
        {
            // Without an activity, connect bound nothing, so there is nothing to unbind.
            if (m_activity != null)
                m_activity.unbindService(m_serviceConnection);
            // Cleared so the next connect builds a fresh connection, and the unbound service is
            // no longer called.
            m_serviceConnection = null;
            m_smartSkyPos = null;
        }
    }

    /**
     * Does nothing when no proxy is stored; a remote failure is logged and swallowed, so callers
     * get no signal that registration failed.
     */
    public static void registerStateCallback()
    {
        try {
            Log.d(TAG, "registerStateCallback");
            if (m_smartSkyPos != null && m_stateCallback != null)
            {
                m_smartSkyPos.registerStateCallback(m_stateCallback);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Ops! " + e);
        }
    }

    public static void unregisterStateCallback()
    {
        try {
            Log.d(TAG, "unregisterStateCallback");
            if (m_smartSkyPos != null && m_stateCallback != null)
            {
                m_smartSkyPos.unregisterStateCallback(m_stateCallback);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Ops! " + e);
        }
    }

    /**
     * True only when a proxy is stored and the service reports exactly the READY code; a
     * RemoteException counts as not ready.
     */
    public static boolean isReady()
    {
        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try {
                int code = m_smartSkyPos.getState();
                Log.d(TAG, "isReady state: " + code);
                ret = (code == State.READY.getCode());
            } catch (RemoteException e) {
                Log.e(TAG, "isReady Ops! " + e);
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Builds TransactionParams and opens the library's payment screen; the outcome comes back
     * later through the host activity and onTransactionResult, not as a return value. Nothing
     * happens when no activity is set.
     */
    public static void payment(String type, double amount, long receiptNumber, String phoneNumber, String rrn)
    {
        Log.d(TAG, "payment type: " + type);

        if (m_activity != null) {
            Intent intent = new Intent(m_activity.getApplicationContext(), SkyPaymentActivityV2.class);

            // BigDecimal.valueOf goes through the double's shortest string form, so 0.1 becomes
            // exactly 0.1 instead of the long binary expansion new BigDecimal would give.
            TransactionParams transactionParams = new TransactionParams(BigDecimal.valueOf(amount));
            // The rrn is attached only for types other than "payment", and only when it is
            // non-empty; for those types a null rrn throws, while for "payment" it is never read.
            if (!"payment".equals(type) && !rrn.isEmpty())
            {
                Log.d(TAG, "payment rrn: " + rrn);
                transactionParams.setRrn(rrn);
            }

            // Zero or negative means no receipt number; for example 42 is sent as the string "42".
            if (receiptNumber > 0)
            {
                Log.d(TAG, "payment receiptNumber: " + receiptNumber);
                transactionParams.setReceiptNumber(String.valueOf(receiptNumber));
            }

            // phoneNumber must be non-null; an empty one is simply left out.
            if (!phoneNumber.isEmpty()) {
                Log.d(TAG, "payment phoneNumber: " + phoneNumber);
                transactionParams.setPhoneNumber(phoneNumber);
            }
            intent.putExtra("transactionParams", transactionParams);

            intent.putExtra("type", type);

            // The result arrives in the host activity's onActivityResult under
            // REQUEST_SMART_SKY_POS.
            m_activity.startActivityForResult(intent, REQUEST_SMART_SKY_POS);
        }
    }

    /**
     * Passes an empty rrn, which payment would ignore for this type anyway.
     */
    public static void pay(double amount, long receiptNumber, String phoneNumber)
    {
        Log.d(TAG, "pay amount: " + amount);
        payment("payment", amount, receiptNumber, phoneNumber, "");
    }

    /**
     * Unlike cancel, this calls the bound service synchronously and needs no activity. Success
     * means a non-null result with code 0. The result is stored for the transaction getters but is
     * never sent to the native model.
     */
    public static boolean cancelLast(double amount)
    {
        Log.d(TAG, "cancelLast amount: " + amount);

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try {
                TransactionParams params = new TransactionParams(BigDecimal.valueOf(amount));
                m_transactionResult = m_smartSkyPos.cancelLast(params, m_transactionCallback);
                viewTransactionResult(m_transactionResult);
                ret = (m_transactionResult != null && m_transactionResult.getCode() == 0);
            } catch (RemoteException e) {
                Log.e(TAG, "cancelLast Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "cancelLast failed!");
        }

        return ret;
    }

    /**
     * Goes through the payment screen with type "cancel", so a non-empty rrn is attached; rrn must
     * not be null here.
     */
    public static void cancel(double amount, long receiptNumber, String phoneNumber, String rrn)
    {
        Log.d(TAG, "cancel amount: " + amount + " rrn: " + rrn);
        payment("cancel", amount, receiptNumber, phoneNumber, rrn);
    }

    /**
     * Same path as cancel with type "refund"; rrn must not be null.
     */
    public static void refund(double amount, long receiptNumber, String phoneNumber, String rrn)
    {
        Log.d(TAG, "refund amount: " + amount + " rrn: " + rrn);
        payment("refund", amount, receiptNumber, phoneNumber, rrn);
    }

    /**
     * An instance method reading static state, so every instance sees the same last
     * reconciliation; a missing result or message comes back as "".
     */
    public String getReconciliationResultMessage()
    {
        return (m_reconciliationResult != null && m_reconciliationResult.getMessage() != null ? m_reconciliationResult.getMessage() : "");
    }

    public String getReconciliationResultSlip()
    {
        return (m_reconciliationResult != null && m_reconciliationResult.getSlip() != null ? m_reconciliationResult.getSlip() : "");
    }

    /**
     * Writes the fields to the debug log, one tab-indented line each with the slip last; a null
     * result logs nothing.
     */
    private static void viewReconciliationResult(ReconciliationResult result)
    {
        if (result != null)
        {
            String status = "\n";
            status += "\tcode: " + result.getCode() + "\n";
            status += "\tmessage: " + result.getMessage() + "\n";
            status += "\trc: " + result.getRc() + "\n";
            status += "slip: " + result.getSlip();

            Log.d(TAG, "TransactionResult:" + status);
        }
    }

    /**
     * Success requires a non-null result with code 0; after a RemoteException the previous result
     * stays stored.
     */
    public static boolean reconciliation()
    {
        Log.d(TAG, "reconciliation");

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try {
                m_reconciliationResult = m_smartSkyPos.reconciliation();
                viewReconciliationResult(m_reconciliationResult);
                ret = (m_reconciliationResult != null && m_reconciliationResult.getCode() == 0);
            } catch (RemoteException e) {
                Log.e(TAG, "reconciliation Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "reconciliation failed!");
        }

        return ret;
    }

    public String getTransactionResultMessage()
    {
        return (m_transactionResult != null && m_transactionResult.getMessage() != null ? m_transactionResult.getMessage() : "");
    }

    public String getTransactionResultSlip()
    {
        return (m_transactionResult != null && m_transactionResult.getSlip() != null ? m_transactionResult.getSlip() : "");
    }

    /**
     * Same log layout as viewReconciliationResult, with the terminal and merchant ids, the three
     * rrns, the amount and the receipt number added.
     */
    private static void viewTransactionResult(TransactionResult result)
    {
        if (result != null)
        {
            String status = "\n";
            status += "\tcode: " + result.getCode() + "\n";
            status += "\tmessage: " + result.getMessage() + "\n";
            status += "\trc: " + result.getRc() + "\n";
            status += "\tterminalId: " + result.getTerminalId() + "\n";
            status += "\tmerchantId: " + result.getMerchantId() + "\n";
            status += "\trrn: " + result.getRrn() + "\n";
            status += "\toriginalRrn: " + result.getRrnOriginal() + "\n";
            status += "\talternativeRrn: " + result.getAlternativeRrn() + "\n";
            status += "\tamount: " + result.getAmount() + "\n";
            status += "\treceiptNumber: " + result.getReceiptNumber() + "\n";
            status += "slip: " + result.getSlip();

            Log.d(TAG, "TransactionResult:" + status);
        }
    }

    /**
     * Two cases reach the native model. With no data, as when the payment screen was cancelled, or
     * with data but no transactionResult extra, -1 is sent. Otherwise the service's own code is
     * sent. A missing amount becomes 0 and missing strings become "".
     */
    public static void onTransactionResult(int code, Intent data)
    {
        // The activity result code is only logged; what reaches the native model comes from the
        // data extras alone.
        Log.d(TAG, "onTransactionResult resultCode: " + code);

        if (data != null)
        {
            // Replaces any earlier transaction result, including one from cancelLast; non-null
            // data without this extra stores null.
            m_transactionResult = data.getParcelableExtra("transactionResult");
            if (m_transactionResult != null) {
                viewTransactionResult(m_transactionResult);

                // For example, a result with code 0, amount 150.00 and no rrn sends 0, 150.0, its
                // message, "" and its slip.
                sendTransactionResultToModel(m_transactionResult.getCode(),
                        m_transactionResult.getAmount() != null ? m_transactionResult.getAmount().doubleValue() : 0,
                        m_transactionResult.getMessage() != null ? m_transactionResult.getMessage() : "",
                        m_transactionResult.getRrn() != null ? m_transactionResult.getRrn() : "",
                        m_transactionResult.getSlip() != null ? m_transactionResult.getSlip() : "");
            } else {
                sendTransactionResultToModel(RESULT_FAILED, 0, "", "", "");
            }
        }
        else
        {
            sendTransactionResultToModel(RESULT_FAILED, 0, "", "", "");
        }
    }

    /**
     * Reflects whichever of testHostConnection or serviceMenu stored a result last.
     */
    public String getServiceResultMessage()
    {
        return (m_serviceResult != null && m_serviceResult.getMessage() != null ? m_serviceResult.getMessage() : "");
    }

    /**
     * Sends empty ServiceParams and succeeds when the returned code is 0. After a RemoteException,
     * the failure log prints the stored result, which may be left over from an earlier call.
     */
    public static boolean testHostConnection()
    {
        Log.d(TAG, "testHostConnection");

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try {
                ServiceParams serviceParams = new ServiceParams();
                m_serviceResult = m_smartSkyPos.testHostConnection(serviceParams);
                ret = (m_serviceResult.getCode() == 0);
            } catch (RemoteException e) {
                Log.e(TAG, "testHostConnection Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "testHostConnection failed!");
            if (m_serviceResult != null)
            {
                Log.e(TAG, "testHostConnection code: " + m_serviceResult.getCode() + " message: " + m_serviceResult.getMessage());
            }
        }

        return ret;
    }

    public String getReportResultMessage()
    {
        return (m_reportResult != null && m_reportResult.getMessage() != null ? m_reportResult.getMessage() : "");
    }

    public String getReportResultSlip()
    {
        return (m_reportResult != null && m_reportResult.getSlip() != null ? m_reportResult.getSlip() : "");
    }

    /**
     * Succeeds when the returned code is 0; the result shares m_reportResult with fullReport, so
     * the report getters show whichever of the two ran last.
     */
    public static boolean report()
    {
        Log.d(TAG, "report");

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try
            {
                m_reportResult = m_smartSkyPos.report();
                ret = (m_reportResult.getCode() == 0);
            }
            catch (RemoteException e) {
                Log.e(TAG, "report Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "report failed!");
            if (m_reportResult != null)
            {
                Log.e(TAG, "report code: " + m_reportResult.getCode() + " message: " + m_reportResult.getMessage());
            }
        }

        return ret;
    }

    /**
     * Same flow and success rule as report, but requests the full report into the same field.
     */
    public static boolean fullReport()
    {
        Log.d(TAG, "fullReport");

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try
            {
                m_reportResult = m_smartSkyPos.fullReport();
                ret = (m_reportResult.getCode() == 0);
            }
            catch (RemoteException e) {
                Log.e(TAG, "fullReport Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "fullReport failed!");
            if (m_reportResult != null)
            {
                Log.e(TAG, "fullReport code: " + m_reportResult.getCode() + " message: " + m_reportResult.getMessage());
            }
        }

        return ret;
    }

    /**
     * Same success rule as testHostConnection, and it overwrites the same m_serviceResult.
     */
    public static boolean serviceMenu()
    {
        Log.d(TAG, "serviceMenu");

        boolean ret = (m_smartSkyPos != null);

        if (ret)
        {
            try
            {
                m_serviceResult = m_smartSkyPos.serviceMenu();
                ret = (m_serviceResult.getCode() == 0);
            }
            catch (RemoteException e) {
                Log.e(TAG, "serviceMenu Ops! " + e);
                ret = false;
            }
        }

        if (!ret)
        {
            Log.e(TAG, "serviceMenu failed!");
            if (m_serviceResult != null)
            {
                Log.e(TAG, "serviceMenu code: " + m_serviceResult.getCode() + " message: " + m_serviceResult.getMessage());
            }
        }

        return ret;
    }

    /**
     * Implemented in native code, which must be loaded before any callback or result handler runs,
     * or these calls throw UnsatisfiedLinkError.
     */
    private static native void sendIsConnectedChangedToModel(boolean is_connected);
    /**
     * Arguments go in the fixed order code, amount, message, rrn, slip; onTransactionResult never
     * passes a null string.
     */
    private static native void sendTransactionResultToModel(int result_code, double amount, String message, String rrn, String slip);
}
