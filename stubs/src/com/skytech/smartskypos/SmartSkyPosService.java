package com.skytech.smartskypos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SmartSkyPos terminal's payment service (action
 * "com.skytech.smartskypos.ISmartSkyPos" in package com.skytech.smartskypos); its binder is an
 * ISmartSkyPos.Stub. It is READY once created and STOPPED when destroyed; each registered state
 * callback hears the current state at once and every change after. The terminal keeps a journal of
 * the day's approved operations by RRN: the payment screen adds to it through process, cancelLast
 * takes back the last payment of the same amount, the reports count it and reconciliation closes it.
 */
public class SmartSkyPosService extends Service {

    private static final String TERMINAL_ID = "10000001";
    private static final String MERCHANT_ID = "200000000001";
    private static final AtomicLong lastRrn = new AtomicLong(System.currentTimeMillis() % 100000000000L);
    /** Signed amounts of the approved operations by RRN: payments positive, refunds negative. */
    private static final Map<String, BigDecimal> journal = new LinkedHashMap<>();

    private final List<StateCallback> callbacks = new ArrayList<>();
    private State state = State.READY;

    /**
     * Carries out a payment, cancel or refund for the payment screen. A missing or non-positive
     * amount is refused (code 1), as is a cancel or refund without the original RRN (code 2) and a
     * cancel of an operation that is not in the day's journal (code 3).
     */
    public static TransactionResult process(String type, TransactionParams params) {
        BigDecimal amount = params == null ? null : params.getAmount();
        String original = params == null ? null : params.getRrn();
        int code = amount == null || amount.signum() <= 0 ? 1 : !"payment".equals(type) && original == null ? 2 : 0;
        synchronized (journal) {
            if (code == 0 && "cancel".equals(type) && !journal.containsKey(original)) code = 3;
        }
        String message = code == 1 ? "Invalid amount" : code == 2 ? "Original RRN required"
                : code == 3 ? "Original operation not found" : type + " approved";
        String rrn = null;
        if (code == 0) {
            rrn = String.format(Locale.US, "%012d", lastRrn.incrementAndGet());
            synchronized (journal) {
                if ("cancel".equals(type)) journal.remove(original);
                else journal.put(rrn, "refund".equals(type) ? amount.negate() : amount);
            }
        }
        String slip = "Terminal " + TERMINAL_ID + "\n" + type + "\nAmount: " + amount + (rrn != null ? "\nRRN: " + rrn : "")
                + (original != null ? "\nOriginal RRN: " + original : "")
                + (params != null && params.getPhoneNumber() != null ? "\nE-receipt: " + params.getPhoneNumber() : "")
                + "\n" + message;
        return new TransactionResult(code, message, code == 0 ? "00" : "12", TERMINAL_ID, MERCHANT_ID, rrn, original,
                null, amount, params == null ? null : params.getReceiptNumber(), slip);
    }

    /** The journal's totals, with every entry when full. */
    private static String totals(String title, boolean full) {
        StringBuilder slip = new StringBuilder("Terminal " + TERMINAL_ID + "\n" + title + "\n");
        BigDecimal total = BigDecimal.ZERO;
        synchronized (journal) {
            for (Map.Entry<String, BigDecimal> entry : journal.entrySet()) {
                total = total.add(entry.getValue());
                if (full) slip.append(entry.getKey()).append(" ").append(entry.getValue().toPlainString()).append("\n");
            }
            return slip.append("Operations: ").append(journal.size()).append("\nTotal: ").append(total.toPlainString()).toString();
        }
    }

    private int ready() {
        return state == State.READY ? 0 : 1;
    }

    private final ISmartSkyPos.Stub binder = new ISmartSkyPos.Stub() {
        @Override
        public void registerStateCallback(StateCallback callback) throws RemoteException {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
            callback.onStateChanged(state.getCode(), state.name());
        }

        @Override
        public void unregisterStateCallback(StateCallback callback) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }

        @Override
        public int getState() {
            return state.getCode();
        }

        @Override
        public TransactionResult cancelLast(TransactionParams params, TransactionCallback callback) {
            String last = null;
            synchronized (journal) {
                for (Map.Entry<String, BigDecimal> entry : journal.entrySet()) last = entry.getKey();
                if (last == null || ready() != 0 || journal.get(last).compareTo(params.getAmount()) != 0) {
                    return new TransactionResult(3, "No matching last payment to cancel", "25", TERMINAL_ID, MERCHANT_ID,
                            null, null, null, params.getAmount(), null, "Terminal " + TERMINAL_ID + "\ncancel\nDeclined");
                }
            }
            TransactionParams cancel = new TransactionParams(params.getAmount());
            cancel.setRrn(last);
            return process("cancel", cancel);
        }

        @Override
        public ReconciliationResult reconciliation() {
            String slip = totals("Reconciliation", false);
            if (ready() == 0) {
                synchronized (journal) {
                    journal.clear();
                }
            }
            return new ReconciliationResult(ready(), ready() == 0 ? "Reconciliation done" : "Terminal stopped",
                    ready() == 0 ? "00" : "91", slip);
        }

        @Override
        public ServiceResult testHostConnection(ServiceParams params) {
            return new ServiceResult(ready(), ready() == 0 ? "Host connection OK" : "Terminal stopped");
        }

        @Override
        public ReportResult report() {
            return new ReportResult(ready(), ready() == 0 ? "Report ready" : "Terminal stopped", totals("Report", false));
        }

        @Override
        public ReportResult fullReport() {
            return new ReportResult(ready(), ready() == 0 ? "Full report ready" : "Terminal stopped", totals("Full report", true));
        }

        @Override
        public ServiceResult serviceMenu() {
            return new ServiceResult(ready(), ready() == 0 ? "Service menu closed" : "Terminal stopped");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        state = State.STOPPED;
        synchronized (callbacks) {
            for (StateCallback callback : callbacks) {
                try {
                    callback.onStateChanged(state.getCode(), state.name());
                } catch (RemoteException e) {
                    // The client is gone; nothing to tell it.
                }
            }
        }
        super.onDestroy();
    }
}
