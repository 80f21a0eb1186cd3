/*
 * Every answer is made up locally in execute, with no pinpad contacted. The terminal id comes from
 * the chosen device string's hash, RRNs count up from a clock-based start, auth code and masked
 * card number are cut from the RRN, and expiry is three years from now. READY follows start after
 * a fixed 100 ms timer rather than a real link, and the open-payment table lives only in this
 * object.
 */
package com.crestwavetech.multipos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Stand-in for the MultiPos driver and the pinpad behind it. USB devices come from Android's
 * UsbManager, Bluetooth devices from the adapter's bonded list. After start with a chosen device
 * the state goes to READY; each request answers a Transaction built from it. The pinpad keeps the
 * day's open payments by RRN: refunds and reversals need a known RRN and at most its amount, a
 * non-positive amount is refused, closing the day clears them and reports list them.
 */
public class RxMultipos {

    /**
     * Static, so RRNs keep rising across every instance in the process; taking the clock modulo
     * 10^11 keeps the start within the 12 digits that execute formats.
     */
    private static final AtomicLong lastRrn = new AtomicLong(System.currentTimeMillis() % 100000000000L);

    private final Context context;
    private final BehaviorSubject<State> state = BehaviorSubject.createDefault(State.STOPPED);
    private final Map<String, BigDecimal> payments = new LinkedHashMap<>();
    private Mode mode = Mode.SKYPOS;
    /** The chosen pinpad: a USB device name or a Bluetooth address. */
    private String device;
    private String lastPaymentRrn;

    RxMultipos(Context context) {
        this.context = context.getApplicationContext();
    }

    public State getState() {
        return state.getValue();
    }

    public Observable<State> getStateObservable() {
        return state;
    }

    private synchronized void setState(State value) {
        state.onNext(value);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public List<UsbDevice> getUsbDevices() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return new ArrayList<>(manager.getDeviceList().values());
    }

    private static Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        return bonded == null ? Collections.<BluetoothDevice>emptySet() : bonded;
    }

    public Single<List<BluetoothDevice>> getBluetoothDevices() {
        return Single.fromCallable(() -> (List<BluetoothDevice>) new ArrayList<>(bondedDevices()));
    }

    /** True when the device is attached; it becomes the pinpad the driver talks to. */
    public boolean setUsbDevice(UsbDevice usbDevice) {
        device = usbDevice != null && getUsbDevices().contains(usbDevice) ? usbDevice.getDeviceName() : null;
        return device != null;
    }

    /** True when the device is paired; it becomes the pinpad the driver talks to. */
    public boolean setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice != null && bondedDevices().contains(bluetoothDevice) ? bluetoothDevice.getAddress() : null;
        return device != null;
    }

    public void start() {
        if (device == null) {
            return;
        }
        setState(State.STARTING);
        // The link to the pinpad comes up a moment later, on the driver's own thread.
        Schedulers.io().scheduleDirect(() -> {
            synchronized (this) {
                if (getState() == State.STARTING) setState(State.READY);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        setState(State.STOPPED);
    }

    public Single<Transaction> testConnection() {
        return request("Test connection", null, null);
    }

    public Single<Transaction> testHostConnection() {
        return request("Test host connection", null, null);
    }

    public Single<Transaction> openServiceMenu() {
        return request("Service menu", null, null);
    }

    public Single<Transaction> uploadLogs() {
        return request("Upload logs", null, null);
    }

    public Single<Transaction> activation() {
        return request("Activation", null, null);
    }

    public Single<Transaction> tmsSession(Integer nttlMode) {
        return request("TMS session " + nttlMode, null, null);
    }

    public Single<Transaction> pay(BigDecimal amount) {
        return request("Payment", amount, null);
    }

    public Single<Transaction> refund(BigDecimal amount, String rrn, int flags) {
        return request("Refund", amount, rrn == null ? "" : rrn);
    }

    public Single<Transaction> reversal(BigDecimal amount, String rrn, int flags) {
        return request("Reversal", amount, rrn == null ? "" : rrn);
    }

    public Single<Transaction> reversalLast(BigDecimal amount) {
        return request("Reversal", amount, lastPaymentRrn == null ? "" : lastPaymentRrn);
    }

    public Single<Transaction> closeDay() {
        return request("Close day", null, null);
    }

    public Single<Transaction> report() {
        return request("Report", null, null);
    }

    public Single<Transaction> fullReport() {
        return request("Full report", null, null);
    }

    private Single<Transaction> request(String operation, BigDecimal amount, String originalRrn) {
        return Single.fromCallable(() -> {
            if (getState() != State.READY) throw new IllegalStateException("Pinpad is not ready: " + getState());
            setState(State.RUNNING);
            try {
                return execute(operation, amount, originalRrn);
            } finally {
                setState(State.READY);
            }
        });
    }

    private synchronized Transaction execute(String operation, BigDecimal amount, String originalRrn) {
        Transaction tr = new Transaction();
        tr.dateTime = new Date();
        tr.terminalId = String.format(Locale.US, "%08d", Math.floorMod(String.valueOf(device).hashCode(), 100000000));
        BigDecimal open = originalRrn == null ? null : payments.get(originalRrn);
        String refusal = null;
        if (amount != null && amount.signum() <= 0) refusal = "13 Invalid amount";
        else if (originalRrn != null && open == null) refusal = "25 Transaction not found";
        else if (open != null && amount.compareTo(open) > 0) refusal = "13 Amount exceeds the transaction";

        StringBuilder slip = new StringBuilder(mode + " terminal " + tr.terminalId + "\n" + operation + "\n"
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(tr.dateTime) + "\n");
        if (refusal == null && amount != null) {
            tr.rrn = String.format(Locale.US, "%012d", lastRrn.incrementAndGet());
            tr.authCode = tr.rrn.substring(6);
            tr.cardNumber = "220000******" + tr.rrn.substring(8);
            Calendar expiry = Calendar.getInstance();
            expiry.setTime(tr.dateTime);
            expiry.add(Calendar.YEAR, 3);
            tr.expiryDate = new SimpleDateFormat("MM/yy", Locale.US).format(expiry.getTime());
            if (originalRrn == null) {
                payments.put(tr.rrn, amount);
                lastPaymentRrn = tr.rrn;
            } else if (operation.equals("Refund")) {
                payments.put(originalRrn, open.subtract(amount));
            } else {
                payments.remove(originalRrn);
                if (originalRrn.equals(lastPaymentRrn)) lastPaymentRrn = null;
            }
            slip.append("Amount: ").append(amount.toPlainString()).append("\nCard: ").append(tr.cardNumber)
                    .append("\nRRN: ").append(tr.rrn).append("\nAuth code: ").append(tr.authCode).append("\n");
            if (originalRrn != null) slip.append("Original RRN: ").append(originalRrn).append("\n");
        } else if (refusal == null && (operation.endsWith("eport") || operation.equals("Close day"))) {
            BigDecimal total = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> payment : payments.entrySet()) {
                total = total.add(payment.getValue());
                if (operation.equals("Full report")) slip.append(payment.getKey()).append(" ").append(payment.getValue().toPlainString()).append("\n");
            }
            slip.append("Payments: ").append(payments.size()).append("\nTotal: ").append(total.toPlainString()).append("\n");
            if (operation.equals("Close day")) payments.clear();
        }

        tr.result = refusal == null ? Result.SUCCESS : Result.FAILURE;
        tr.code = refusal == null ? "0" : "1";
        tr.responseCode = refusal == null ? "00" : refusal.substring(0, 2);
        tr.message = refusal == null ? operation + " approved" : refusal.substring(3);
        tr.slip = slip.append(tr.message).toString();
        tr.ofdHash = Integer.toHexString(tr.slip.hashCode());
        return tr;
    }
}
