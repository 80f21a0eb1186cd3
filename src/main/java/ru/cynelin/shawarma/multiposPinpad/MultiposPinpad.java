/*
 * Wraps a MultiPOS pinpad driver: it finds USB pinpads by vendor ID and Bluetooth pinpads by a
 * name filter, connects one of them, then runs blocking payment and service operations on it. All
 * fields are static, so every instance shares one discovered USB list, one Bluetooth helper, one
 * driver and one last transaction. Connecting runs stopDriver, createDriver, setMode, attaches the
 * device, then startDriver (which waits for READY) and finally testConnection. Each operation runs
 * only in state READY, blocks until its timeout, and stores the resulting Transaction in
 * mTransaction. The mTr getters read mTransaction and return "" before any transaction exists.
 */
package ru.cynelin.shawarma.multiposPinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.multipos.Mode;
import com.crestwavetech.multipos.MultiPosDriver;
import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.RxMultipos;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Transaction;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.cynelin.shawarma.bluetooth.Bluetooth;
import ru.cynelin.shawarma.usb.Usb;

public class MultiposPinpad {

    /**
     * Starts empty, so getUsbPinpads returns an empty array until discoverUsbPinpads replaces this
     * list as a whole.
     */
    private static List<UsbDevice> mUsbPinpads = new ArrayList<>();
    /**
     * Null until discoverBluetoothPinpads or connectBluetoothPinPad creates it; the Bluetooth
     * accessors below treat null as "no devices, not discovering".
     */
    private static Bluetooth bluetooth;
    /**
     * Created once by createDriver and reused for every later connection; each connection only
     * changes its mode and device and restarts it.
     */
    private static RxMultipos rxMultipos;
    /**
     * Holds the result of the latest operation that returned a Transaction; an operation that
     * fails before blockingGet returns leaves the earlier value here.
     */
    private static Transaction mTransaction;
    /** The state subscription of the latest startDriver; an earlier one is disposed. */
    private static Disposable mStateSubscription;

    /**
     * These three IDs serve both as the USB discovery filter and as the key that picks the driver
     * mode in connectUsbPinPad.
     */
    private static final int VENDOR_ID_SKYPOS = 3238;
    private static final int VENDOR_ID_INGENICO = 1947;
    private static final int VENDOR_ID_SBERBANK = 4554;


    public UsbDevice [] getUsbPinpads() {

        // The array is sized to the list, so toArray fills it and returns it, giving a snapshot
        // detached from later discoveries.
        UsbDevice[] array = new UsbDevice[mUsbPinpads.size()];

        return mUsbPinpads.toArray(array);

    }

    public boolean getBluetoothDiscoverStatus(){

        // Before any Bluetooth discovery or connection, this reports no discovery in progress.
        if (bluetooth == null) {
            return false;
        }

        return bluetooth.getDiscoverStatus();
    }

    public void waitBluetoothDiscoveryStart(){
      if (bluetooth != null) bluetooth.waitDiscoveryStart();
    }

    public void cancelBluetoothDiscover(){

        System.out.println("Canceling Bluetooth devices discovery...");
        // Going through getBluetoothDiscoverStatus also covers a null helper, so cancelling before
        // discovery does nothing.
        if(getBluetoothDiscoverStatus()) bluetooth.cancelDiscover();
    }

    public BluetoothDevice [] getBluetoothPinpads() {

        // A null helper gives size 0, and the empty array is returned without touching bluetooth.
        int size = bluetooth != null ? bluetooth.getDevices().size() : 0;

        BluetoothDevice[] array = new BluetoothDevice[size];
        if(size > 0) return bluetooth.getDevices().toArray(array);

        return array;
    }

    public String mTrGetResponseCode(){
        // Every mTr getter returns "" instead of null when no operation has produced a transaction
        // yet.
        return mTransaction == null ? "" :mTransaction.getResponseCode();
    }

    public String mTrGetSlip(){
        return mTransaction == null ? "" : mTransaction.getSlip();
    }

    public String mTrGetCode(){
        return mTransaction == null ? "" : mTransaction.getCode();
    }

    public String mTrGetOfdHash(){
        return mTransaction == null ? "" : mTransaction.getOfdHash();
    }

    public String mTrGetTerminalId(){
        return mTransaction == null ? "" : mTransaction.getTerminalId();
    }

    public String mTrGetAuthCode(){
        return mTransaction == null ? "" : mTransaction.getAuthCode();
    }

    public String mTrGetCardNumber(){
        return mTransaction == null ? "" : mTransaction.getCardNumber();
    }

    public String mTrGetExpiryDate(){
        return mTransaction == null ? "" : mTransaction.getExpiryDate();
    }

    public String mTrGetMessage(){
        return mTransaction == null ? "" : mTransaction.getMessage();
    }

    public String mTrGetRrn(){
        return mTransaction == null ? "" : mTransaction.getRrn();
    }

    public String mTrGetDateTime(){

        Date date = mTransaction == null ? null : mTransaction.getDateTime();
        // With no transaction, or no date in it, the current time is returned. The text layout
        // follows the device's default locale.
        if(date == null) date = new Date();

        return date.toLocaleString();
    }

    public boolean isConnected() {

       // RUNNING also counts as connected, yet every operation below requires READY, so this can
       // be true while an operation would still return false.
       return rxMultipos != null && (rxMultipos.getState() == State.READY || rxMultipos.getState() == State.RUNNING);
    }

    public void discoverUsbPinpads(Context context){

        System.out.println("Discovering usb pinpads...");
        Usb usb = new Usb(context);
        usb.setDeviceFilter(Arrays.asList(VENDOR_ID_SKYPOS, VENDOR_ID_INGENICO, VENDOR_ID_SBERBANK));
        // Each call replaces the earlier result, so devices unplugged since the last discovery
        // disappear from the list.
        mUsbPinpads =  usb.discover();
        System.out.println("Discovering usb pinpads finished");
    }

    public UsbDevice getUsbPinpad(int vendorId){
        System.out.println("Searching USB pinpad: " + vendorId + " ...");
        // Returns the first discovered device with this vendor ID. Null means the device was not
        // in the last discovery, and connectUsbPinPad then returns false.
        for (UsbDevice element : mUsbPinpads){
            if (element.getVendorId() == vendorId){
                System.out.println("USB pinpad found");
                return element;
            }
        }
        System.err.println("USB pinpad dont found");
        return null;
    }

    public void discoverBluetoothPinpads(Context context){

        System.out.println("Discovering bluetooth pinpads...");

        // The helper is created once and reused, but the "MP200" filter is set again on every
        // call.
        if(bluetooth == null) bluetooth = new Bluetooth(context);
        bluetooth.setDeviceFilter("MP200");
        // Results arrive later. Callers read them with getBluetoothPinpads, and
        // waitBluetoothDiscoveryStart lets them wait for the scan to begin.
        bluetooth.discoverAsync();

    }

    private void createDriver(Context context){

        // A second call does nothing, so mode and device must be set after this on every
        // connection.
        if (rxMultipos == null) {
            System.out.println("Creating multipos driver");
            rxMultipos = MultiPosDriver.getRxMultipos(context);
        }
    }

    public void stopDriver(){

        // Without a created driver there is nothing to stop, which is the case on the first
        // connection.
        if (rxMultipos != null ) {
            System.out.println("Stopping multipos driver...");
            rxMultipos.stop();
        }
    }

    public void startDriver(){

        if (rxMultipos != null ) {

            System.out.println("Starting multipos driver...");
            rxMultipos.start();

            // Inside the anonymous class, "this" is this observer object, the same monitor that
            // the wait below synchronizes on. That is why notify reaches the waiting thread.
            Observer observer = new Observer<State>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Disposing the earlier subscription keeps repeated startDriver calls from
                    // piling up observers on the same driver.
                    if (mStateSubscription != null) mStateSubscription.dispose();
                    mStateSubscription = d;
                }

                @Override
                public void onNext(State value) {
                    synchronized(this) {
                        System.out.println("onNext: " + value);
                        // Only READY wakes the waiter; other states are just logged, and the wait
                        // continues.
                        if(value == State.READY) this.notify();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    synchronized(this) {
                        System.out.println("onError: " + e.getLocalizedMessage());
                        // Errors and completion also wake the waiter, so it does not sit out the
                        // full ten seconds on a stream that has ended.
                        this.notify();
                    }
                }

                @Override
                public void onComplete() {
                    synchronized(this) {
                        System.out.println("onComplete");
                        this.notify();
                    }
                }
            };

            rxMultipos.getStateObservable().subscribe(observer);
            // Wait for READY state
            synchronized(observer) {
                try {
                    // Waits at most 10 000 ms and returns silently on timeout. The final state is
                    // only logged, so callers check READY themselves, as testConnection does. A
                    // READY that came before this block would wake no one, so the state is read first.
                    if (rxMultipos.getState() != State.READY) observer.wait(10000);
                } catch (InterruptedException e) {
                    // On interruption the stack trace is printed, the wait ends early, and the
                    // current state is still logged.
                    e.printStackTrace();
                }
            }

            System.out.println("Multipos driver state: " + rxMultipos.getState());
        }
    }

    public boolean connectUsbPinPad(Context context, int vendorId){

        // This needs an earlier discoverUsbPinpads; the device is looked up in that saved list,
        // not on the bus.
        UsbDevice usbDevice = getUsbPinpad(vendorId);
        if (usbDevice == null) {
            System.err.println("Need to discover USB pinpads again!");
            return false;
        }

        // The driver is stopped before its mode and device change, so a running session is not
        // reconfigured under it.
        stopDriver();

        System.out.println("Connecting USB pinpad: " + usbDevice.getSerialNumber() + " ...");
        createDriver(context);
        // A vendorId that matches none of these cases leaves the driver with whatever mode it
        // already had.
        switch (vendorId) {
            case VENDOR_ID_SKYPOS:
                rxMultipos.setMode(Mode.SKYPOS);
                break;
            case VENDOR_ID_INGENICO:
                rxMultipos.setMode(Mode.INGENICO);
                break;
            case VENDOR_ID_SBERBANK:
                rxMultipos.setMode(Mode.SBERBANK);
                break;
        }

        // When attaching fails, the driver stays stopped from the stopDriver call above.
        if(rxMultipos.setUsbDevice(usbDevice)) {

            startDriver();
            // Success needs a passing test transaction, not just a started driver. If startDriver
            // timed out before READY, testConnection returns false.
            return testConnection();

        } else {

            System.err.println("Connect to USB pinpad: " + usbDevice.getSerialNumber() + " failed!");
            return false;
        }
    }

    public boolean connectBluetoothPinPad(Context context, String address) {

        if(bluetooth == null) bluetooth = new Bluetooth(context);
        // With no adapter, false is returned before the address is examined.
        if (Bluetooth.mBluetoothAdapter != null) {

            // The address must be six colon-separated hex pairs in uppercase: "00:11:22:AA:BB:CC"
            // passes, while the lowercase "00:11:22:aa:bb:cc" is rejected.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {

                System.out.println("MAC address: " + address + " is valid Bluetooth address");

                // Enable Bluetooth, if it disabled
                if (!Bluetooth.mBluetoothAdapter.isEnabled()) {
                    System.out.println("Enabling Bluetooth...");
                    // enable() only requests the change and returns at once; the code does not
                    // wait here for the adapter to finish turning on.
                    Bluetooth.mBluetoothAdapter.enable();
                }

                // This builds a device object from the address alone; it does not check that the
                // pinpad is in range.
                BluetoothDevice bluetoothDevice = Bluetooth.mBluetoothAdapter.getRemoteDevice(address);

                stopDriver();

                System.out.println("Starting multipos driver...");
                createDriver(context);
                // Bluetooth pinpads always use SKYPOS mode, whatever device the address names.
                rxMultipos.setMode(Mode.SKYPOS);


                // Any running scan is stopped before connecting, because an ongoing discovery
                // competes with the connection on the same adapter.
                if(bluetooth.getDiscoverStatus()){

                    bluetooth.cancelDiscover();
                }

                if (rxMultipos.setBluetoothDevice(bluetoothDevice)) {
                    System.out.println("Connect to Bluetooth pinpad: " + bluetoothDevice.getAddress() + " success");
                    startDriver();
                    return testConnection();
                }else{
                    System.err.println("Connect to Bluetooth pinpad: " + bluetoothDevice.getAddress() + " failed!");
                    return false;
                }

            } else {
                System.err.println("Remote Bluetooth device with MAC address: " + address + " dont found!");
                return false;
            }

        } else {
            System.err.println("Invalid Bluetooth MAC address: " + address);
            return false;
        }
    }

    public boolean testConnection() {

        boolean result = false;

        try {

            System.out.println("Test pinpad connection...");

            // As in the other operations, the result is computed inside the READY guard. When not
            // ready, false is returned and mTransaction is left untouched.
            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.testConnection();
                // blockingGet holds the calling thread for up to 30 seconds. A timeout surfaces as
                // a RuntimeException, is caught below and yields false.
                mTransaction = txSingle.timeout(30, TimeUnit.SECONDS).blockingGet();

                result = (mTransaction.getResult() == Result.SUCCESS);
            }

        } catch (NullPointerException ex) {
            // NullPointerException must come before RuntimeException, its superclass; the reverse
            // order would not compile. Both handlers only log the message.
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean testHostConnection() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.testHostConnection();
                // A host test gets 120 seconds, four times the local test.
                mTransaction = txSingle.timeout(120, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);
            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean openServiceMenu() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.openServiceMenu();
                // Opening the service menu gets only 10 seconds, the shortest timeout here.
                mTransaction = txSingle.timeout(10, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);
            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }


    public boolean uploadLogs() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.uploadLogs();
                // The caller's thread can stay blocked for up to 600 seconds, ten minutes, while
                // logs upload.
                mTransaction = txSingle.timeout(600, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);


            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean activation() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.activation();
                // Activation shares the 600-second limit with log upload, TMS sessions and closing
                // the day.
                mTransaction = txSingle.timeout(600, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);


            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }


    public boolean tmsSession(Integer nttlMode) {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                // nttlMode is passed to the driver unchanged.
                Single<Transaction> txSingle = rxMultipos.tmsSession(nttlMode);
                mTransaction = txSingle.timeout(600, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }



    public boolean pay(String stotalSum) {

        boolean result = false;

        try {

            if(rxMultipos != null && rxMultipos.getState() == State.READY) {

                // The amount string is parsed exactly: "150.50" gives 150.50. "150,50" throws
                // NumberFormatException, which is caught, so false is returned before any
                // transaction starts. A null string ends in the NullPointerException handler.
                BigDecimal totalSum = new BigDecimal(stotalSum);
                Single<Transaction> txSingle = rxMultipos.pay(totalSum);
                mTransaction = txSingle.timeout(120, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean refund(String stotalSum, String srrn) {

        boolean result = false;

        try {

            if(rxMultipos != null && rxMultipos.getState() == State.READY) {
                BigDecimal totalSum = new BigDecimal(stotalSum);
                // The refund carries the original RRN along with the amount; the third argument is
                // always 0 here.
                Single<Transaction> txSingle = rxMultipos.refund(totalSum, srrn, 0);
                mTransaction = txSingle.timeout(120, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);
            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean reversal(String stotalSum, String srrn){

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                // The RRN and amount are logged before parsing, so a bad amount can still be
                // traced in the output.
                System.out.println("RRN: " + srrn + " total: " + stotalSum);

                BigDecimal totalSum = new BigDecimal(stotalSum);

                Single<Transaction> txSingle = rxMultipos.reversal(totalSum, srrn, 0);
                mTransaction = txSingle.timeout(120, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean reversalLast(String stotalSum){

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                BigDecimal totalSum = new BigDecimal(stotalSum);

                // Unlike reversal, no RRN is given; only the amount goes to the driver.
                Single<Transaction> txSingle = rxMultipos.reversalLast(totalSum);
                mTransaction = txSingle.timeout(120, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    public boolean closeDay() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.closeDay();
                // Closing the day gets the 600-second limit, much longer than the 120 seconds for
                // single payments.
                mTransaction = txSingle.timeout(600, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

    /**
     * No try/catch here, so timeouts and driver errors propagate to the caller instead of
     * yielding false.
     */
    public boolean report() {

        boolean result = false;

        if (rxMultipos != null && rxMultipos.getState() == State.READY) {

            Single<Transaction> txSingle = rxMultipos.report();
            // Reports get 60 seconds. A timeout here ends the call with an exception rather than a
            // false result.
            mTransaction = txSingle.timeout(60, TimeUnit.SECONDS).blockingGet();
            result = (mTransaction.getResult() == Result.SUCCESS);

        }

        return result;
    }

    public boolean fullReport() {

        boolean result = false;

        try {

            if (rxMultipos != null && rxMultipos.getState() == State.READY) {

                Single<Transaction> txSingle = rxMultipos.fullReport();
                // Same 60-second limit as report, but here a failure is caught and yields false.
                mTransaction = txSingle.timeout(60, TimeUnit.SECONDS).blockingGet();
                result = (mTransaction.getResult() == Result.SUCCESS);

                // The slip is printed only after a transaction has arrived; a timeout skips this
                // and leaves the earlier mTransaction in place.
                System.out.println(mTransaction.getSlip());
            }

        } catch (NullPointerException ex) {
            System.err.println(ex.getLocalizedMessage());
        } catch (RuntimeException ex) {
            System.err.println(ex.getLocalizedMessage());
        }

        return result;
    }

}
