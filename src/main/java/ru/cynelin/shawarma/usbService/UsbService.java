/*
 * Tracks USB serial devices in a shared static list of slots, where a slot's index is the port
 * number callers pass and null marks a free slot. One static broadcast receiver drives discovery:
 * attach events, the start-up scan and scanDevices filter each device and obtain permission, and a
 * granted device is opened, placed in a slot and reported to native code. Opening a port by number
 * starts a per-port read thread, which forwards barcode-scanner bursts to native code and buffers
 * other bytes for readData. Writes go through one looper thread. createUsbService must run first,
 * because the static methods read the lists it creates.
 */
package ru.cynelin.shawarma.usbService;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.felhr.usbserial.SerialInputStream;
import com.felhr.usbserial.SerialPortBuilder;
import com.felhr.usbserial.SerialPortCallback;
import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound clients reach this instance through UsbBinder. Most state is static, so the receiver and
 * the write thread share it without holding the instance.
 */
public class UsbService extends Service  implements SerialPortCallback  {
    public static final String TAG = UsbService.class.getSimpleName();
    /**
     * Handed to every binding client by onBind; its getService returns this service instance.
     */
    private IBinder binder = new UsbBinder();
    private static final String LAST_ERROR_MESSAGE = "";

    private static final String ACTION_USB_PERMISSION_RUTOKEN = "ru.rutoken.rtcore.usb.UsbDeviceManager.action.USB_PERMISSION";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_ANALISE_WHEN_START_APP = "ru.cynelin.shawarma.ACTION_USB_ANALISE_WHEN_START_APP";

    public static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    public static final String ACTION_USB_DETACHED = UsbManager.ACTION_USB_DEVICE_DETACHED;
    public static final String ACTION_USB_DEVICE_NOT_WORKING = "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING";
    public static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    public static final String ACTION_CDC_DRIVER_NOT_WORKING = "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    /**
     * Set by createUsbService and cleared by quit or onDestroy. It gates unregistering the
     * receiver, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public static boolean SERVICE_CONNECTED = false;
    private static final String ATTACHED_USB = "ru.cynelin.shawarma.ATTACHED_USB";
    private static final int BAUD_RATE = 9600;

    private static Context mContext;
    private static UsbManager usbManager;
    private static SerialPortBuilder builder;
    /**
     * Slot list indexed by port number. Disconnect and detach set a slot to null instead of
     * removing it, so other devices keep their numbers. Example: with [A, B, C], detaching B gives
     * [A, null, C] and C stays port 2.
     */
    private static List <UsbSerialDevice> serialPorts;
    private static WriteThread writeThread;
    /**
     * Assigned inside WriteThread.run once its looper is prepared, so it is null until the first
     * device has been granted and that thread has started running.
     */
    private static Handler writeHandler;
    /**
     * Read thread per port number; a stopped port maps to null rather than being removed.
     */
    private static HashMap<Integer, ReadThreadCOM> serialPortsReadThreads;

    private Handler mHandler;

    /**
     * Allows one device per type. It returns false for NO_DEVICE or before the list exists, true
     * for an empty list, and false when any occupied slot already holds a device of the same type.
     * Example: a scale in slot 0 makes a second scale vendor return false, while a pinpad vendor
     * still returns true.
     */
    public static boolean isDeviceNeededByUsbDispatcher(DeviceType type)
    {
        Log.d(TAG, "isDeviceNeededByUsbDispatcher type: " + type);
        if(type == DeviceType.NO_DEVICE)
        {
            Log.e(TAG, "isDeviceNeededByUsbDispatcher DeviceType.NO_DEVICE!");
            return false;
        }
        if(serialPorts == null)
        {
            Log.e(TAG, "isDeviceNeededByUsbDispatcher serialPorts == null");
            return false;
        }
        if (serialPorts.isEmpty()) {
            return true;
        } else {
            for (int index = 0; index < serialPorts.size(); index++) {
                // Free slots are skipped; each occupied slot is classified by its vendor ID
                // through getDeviceTypeByPort.
                if (serialPorts.get(index) != null && type == getDeviceTypeByPort(index)) {
                    Log.e(TAG, "isDeviceNeededByUsbDispatcher type == getDeviceTypeByPort(index)");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * NO_DEVICE is what lookups give for a free or invalid slot and for vendor IDs mapped to it.
     * isDeviceNeededByUsbDispatcher rejects it, and every discovery path calls that check, so such
     * devices never get a slot.
     */
    enum DeviceType {
        NO_DEVICE, SCALE, PINPAD, BARCODE_SCANNER
    }

    /**
     * Drains the bytes buffered by the port's read thread, so each call returns what arrived since
     * the previous call. An invalid port, or a port with no running read thread, gives an empty
     * array. Barcode-scanner ports clear their own buffer after each burst; for other device types
     * the bytes stay buffered until this call.
     */
    public byte [] readData(int portNumber) {
        Log.i(TAG, "readData: start! portNumber: " + portNumber);
        byte [] returnBytes = new byte[0];
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "readData: invalid portNumber!" + portNumber);
            return returnBytes;
        }
        if(serialPortsReadThreads.get(portNumber) != null) {
            // Copied and cleared under the buffer's lock, which the read thread's add also takes.
            synchronized (serialPortsReadThreads.get(portNumber).buffer) {
                returnBytes = serialPortsReadThreads.get(portNumber).getBuffer();
                serialPortsReadThreads.get(portNumber).clearBuffer();
            }
        }
        return returnBytes;
    }

    /**
     * Returns NO_DEVICE for an out-of-range port or a free slot; otherwise it classifies the
     * device by its vendor ID.
     */
    public static DeviceType getDeviceTypeByPort(int portNumber){
        Log.i(TAG, "getDeviceTypeByPort: start! portNumber: " + portNumber);
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "getDeviceType: invalid portNumber!" + portNumber);
            return DeviceType.NO_DEVICE;
        }
        if(serialPorts.get(portNumber) == null){
            Log.i(TAG, "getDeviceType: null object!" + portNumber);
            return DeviceType.NO_DEVICE;
        }
        return getDeviceTypeByVendor(serialPorts.get(portNumber).getVid());
    }

    /**
     * Plain lookup from vendor ID to type, and any ID not listed falls to BARCODE_SCANNER.
     * Example: 0x0483 gives SCALE, 0x11CA gives PINPAD, and an unlisted ID such as 0x1234 gives
     * BARCODE_SCANNER.
     */
    public static DeviceType  getDeviceTypeByVendor(int vid) {
        Log.i(TAG, "getDeviceTypeByVendor: start! vendor: " + vid);
        switch (vid){
            case 0x03EB: return DeviceType.NO_DEVICE;
            case 0x0483: return DeviceType.SCALE;
            case 0x0E8D: return DeviceType.NO_DEVICE;
            case 0x11CA: return DeviceType.PINPAD;
            case 0x1A86: return DeviceType.SCALE;
            case 0x1FC9: return DeviceType.SCALE;
            case 0x294A: return DeviceType.PINPAD;
            case 0xA050: return DeviceType.PINPAD;
            default: return DeviceType.BARCODE_SCANNER;
        }
    }

    /**
     * Called only after a successful open. It replaces any earlier thread recorded for the port
     * and reads from the device's input stream.
     */
    private void createAndLaunchReadThread(int portNumber){
        Log.i(TAG, "createAndLaunchReadThread: start!");
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "createAndLaunchReadThread: invalid portNumber!" + portNumber);
            return;
        }
        serialPortsReadThreads.put(portNumber, new ReadThreadCOM(portNumber, serialPorts.get(portNumber).getInputStream()));
        serialPortsReadThreads.get(portNumber).start();
    }

    /**
     * Resets the port's read thread so its run loop returns, then records null so readData sees no
     * thread. Callers invoke it only for ports they found open.
     */
    private static void  stopAndDestroyReadThread(int portNumber){
        Log.i(TAG, "stopAndDestroyReadThread: start!");
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "stopAndDestroyReadThread: invalid portNumber!" + portNumber);
            return;
        }
        serialPortsReadThreads.get(portNumber).resetThread();
        serialPortsReadThreads.put(portNumber, null);
    }

    /**
     * False for an out-of-range port or a free slot; otherwise the device itself is asked.
     */
    public static boolean isPortOpened (int portNumber){
        Log.i(TAG, "isPortOpened: start!");
        boolean isPortOpened = false;
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "isPortOpened: invalid portNumber!" + portNumber);
        }else {
            if(serialPorts.get(portNumber) != null){
                isPortOpened = serialPorts.get(portNumber).isOpen();
                Log.i(TAG, (isPortOpened)?"isPortOpened: port is opened!":"isPortOpened: port is closed!");
            }
        }
        return isPortOpened;
    }

    /**
     * Opens the slot's device synchronously and applies the serial settings before starting the
     * read thread, so reading begins on a configured port. An already open port returns true
     * without applying the new settings. A free or invalid slot returns false.
     */
    public boolean openAndSetUpPort(int portNumber, int baudRate, int dataBits, int parity, int flowControl, int stopBits){
        Log.i(TAG, "openAndSetUpPort: start!");
        boolean isPortOpened = false;
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "openAndSetUpPort: invalid portNumber!" + portNumber);
            return isPortOpened;
        }
        if(serialPorts.get(portNumber) == null){
            Log.i(TAG, "openAndSetUpPort: no device on this port found!");
            return isPortOpened;
        }
        if(serialPorts.get(portNumber).isOpen()){
            Log.i(TAG, "openAndSetUpPort: port already opened!");
            return true;
        }

        Log.i(TAG, "openAndSetUpPort: trying to open!");
        isPortOpened = serialPorts.get(portNumber).syncOpen();

        if(isPortOpened){
            Log.i(TAG, "openAndSetUpPort: opened!");
            serialPorts.get(portNumber).setBaudRate(baudRate);
            serialPorts.get(portNumber).setDataBits(dataBits);
            serialPorts.get(portNumber).setParity(parity);
            serialPorts.get(portNumber).setFlowControl(flowControl);
            serialPorts.get(portNumber).setStopBits(stopBits);
            createAndLaunchReadThread(portNumber);
        } else{
            Log.i(TAG, "openAndSetUpPort: error in opening device!");
            // A failed open is reported by broadcast, and the receiver only logs this action.
            Intent intent = new Intent(ACTION_USB_DEVICE_NOT_WORKING);
            mContext.sendBroadcast(intent);
        }
        return serialPorts.get(portNumber).isOpen();
    }

    /**
     * Returns true when the port ends up closed, including a port that was not open, and false for
     * an invalid port, a free slot, or a device that stays open. The slot keeps its device, so the
     * port can be opened again later.
     */
    public static boolean closePort (int portNumber){
        Log.i(TAG, "closePort: start!");
        boolean isPortClosed = false;
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "closePort: invalid portNumber!" + portNumber);
            return isPortClosed;
        }
        if(serialPorts.get(portNumber) == null){
            Log.i(TAG, "closePort: no device on this port found!");
            return isPortClosed;
        }
        if(!serialPorts.get(portNumber).isOpen()){
            Log.i(TAG, "closePort: port already closed!");
            return true;
        }

        Log.i(TAG, "closePort: trying to close!");
        serialPorts.get(portNumber).syncClose();
        if(!serialPorts.get(portNumber).isOpen()){
            isPortClosed = true;
            Log.i(TAG, "closePort: close success!");
            // The read thread is stopped only once the close is confirmed, so a failed close
            // leaves reading running.
            stopAndDestroyReadThread(portNumber);
        }else {
            Log.i(TAG, "closePort: close error!");
        }
        return isPortClosed;
    }

    /**
     * Picks the slot index for a newly granted device. It gives a null slot's index when one
     * exists, the list size (meaning append) when none does, 0 for an empty list and -1 before the
     * list is created. Examples: [A, null, B] gives 1 and [A, B] gives 2.
     */
    private static int findFirstFreeAvaiblePortNumber(){
        Log.i(TAG, "findFirstFreeAvaiblePortNumber: start!");
        boolean isFreePortFound = false;
        int freePortIndex = 0;
        if(serialPorts == null){
            freePortIndex=-1;
        }
        else if(serialPorts.isEmpty()){
            isFreePortFound = true;
        }else {

            for(int index = 0; index < serialPorts.size(); index++){
                if(serialPorts.get(index) == null) {
                    isFreePortFound = true;
                    freePortIndex = index;
                }
            }
        }
        // With no null slot the index equals the size, which the receiver treats as an append.
        if(serialPorts != null && !isFreePortFound)
           freePortIndex = serialPorts.size();



        Log.i(TAG, "findFirstFreeAvaiblePortNumber: found free port number: " + freePortIndex);
        return freePortIndex;
    }

    /**
     * Counts occupied slots only, so [A, null, B] gives 2. The count is used for the log line
     * after each receiver action.
     */
    private static int countConnectedDevices(){
        int number = 0;
        for(int index = 0; index < serialPorts.size(); index++){
            if(serialPorts.get(index) != null) {
                number++;
            }
        }
        return number;
    }

    // Usb permission.
    private static Intent mPermissionIntent = null;
    /**
     * Asks the system to show the permission dialog. The answer comes back as an
     * ACTION_USB_PERMISSION broadcast, which usbReceiver turns into ACTION_USB_PERMISSION_GRANTED
     * or ACTION_USB_PERMISSION_NOT_GRANTED.
     */
    private static void requestUserPermission(UsbDevice device){
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability. It is made mutable so the
        // system can add the granted flag and the device extras that the receiver reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;

        // Naming this package as the target keeps the permission reply inside the app.
        mPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mPermissionIntent, flags);
        usbManager.requestPermission(device, mPendingIntent);
    }

    // Interface for Device connect\disconnect
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // The service is not recreated after the system stops it, since all setup happens in
        // createUsbService.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // These guards mirror quit, so calling both does not unregister the receiver twice.
        if (builder != null)
            builder.unregisterListeners(mContext);
        if (SERVICE_CONNECTED)
            mContext.unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    /**
     * Releases every slot, then the write thread's looper, then the builder listeners and the
     * receiver, which createUsbService registers again. Slots are nulled rather than removed, so
     * the index range stays fixed while the loop runs.
     */
    public static void quit(){
        Log.w(TAG, "QUIT START");
        if(serialPorts != null){
            for(int i = 0; i < serialPorts.size(); i++){
                disconnectDeviceFromPort(i);
                closePort(i);
            }
        }

        // Stopping the looper ends WriteThread.run. Clearing the field lets the next granted
        // device start a new write thread.
        if(writeThread != null){
            writeThread.quit();
            writeThread = null;
        }

        if (builder != null)
            builder.unregisterListeners(mContext);
        if (SERVICE_CONNECTED)
            mContext.unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
        Log.w(TAG, "QUIT FINISH");
    }

    /**
     * Lets a bound client call the service's instance methods, such as openAndSetUpPort, write and
     * readData, directly.
     */
    public class UsbBinder extends Binder {
        public UsbService getService(){
            return UsbService.this;

        }
    }

 /**
  * Keeps the low eight bits of each stored int, so a read value of 200 becomes the byte -56.
  */
 public byte[] convertVectorToByteArray(Vector<Integer> buffer){
     byte[] data = new byte[buffer.size()];
         for (int i=0;i<buffer.size();i++){
             data[i] = buffer.get(i).byteValue();
         }
         return data;
}

///////////////////////////////////////////////////////////////////////////////////////////////////
private class ReadThreadCOM extends Thread{
    /**
     * Reader for one port. Its device type is fixed at construction from the slot's vendor ID, and
     * the type decides whether bytes are forwarded to native code or kept for readData.
     */
    DeviceType type;
    /**
     * Vector methods synchronize on the vector itself, which is the same lock readData takes while
     * copying and clearing.
     */
    Vector<Integer> buffer;
    private int port;
    private SerialInputStream inputStream;
    /**
     * Atomic so that a change made from another thread is seen by the run loop, which checks it
     * before each pass.
     */
    private AtomicBoolean keep = new AtomicBoolean(true);

    public ReadThreadCOM(int port, SerialInputStream inputStream){
        Log.i(TAG, "ReadThreadCOM:: start on port: " + port);
        this.port = port;
        this.inputStream = inputStream;
        this.type = getDeviceTypeByPort(port);
        buffer = new Vector<>();
    }

    /**
     * Clears the port and the stream so that run's checks see the reset and the thread returns.
     * The value -999 marks a reset port.
     */
    public void resetThread(){
        Log.i(TAG, "ReadThreadCOM:: resetThread() " + port);
        port = -999;
        inputStream = null;
    }

    public void run(){
        // Each pass of the outer loop drains one burst. An IOException ends only that pass, and
        // the loop tries again while keep stays true.
        while(keep.get()) {
            try {
                // A reset before or between passes ends the thread here.
                if (inputStream != null && port != -999){
                    while (true) {
                        // local copies: resetThread() may clear the field from another thread
                        SerialInputStream stream = inputStream;
                        if (stream != null) {
                            int intValue;
                            // Reads one value at a time; -1 is not stored.
                            intValue = stream.read();
                            if (intValue != -1) {
                                buffer.add(intValue);
                            }
                        } else {
                            Log.i(TAG, "ReadThreadCOM: input stream null: " + port);
                            return;
                        }
                        SerialInputStream nextStream = inputStream;
                        // A burst ends when no more bytes are available or the reader was reset
                        // meanwhile. Example: five bytes arrive together, the loop stores five
                        // values, available() then reports 0, and a barcode scanner gets one
                        // five-byte array.
                        if(nextStream == null || port == -999 || (nextStream.available() <= 0)) {
                            if (!buffer.isEmpty()) {
                                // Only barcode scanners are flushed here. Other types keep
                                // accumulating until readData copies and clears the buffer.
                                if(type == DeviceType.BARCODE_SCANNER) {
                                    Log.i(TAG, "ReadThreadCOM: bytes size: " + buffer.size() + "sending to BARCODE_SCANNER");
                                    sendBarcodeDataToUsbDispatcher(port, convertVectorToByteArray(buffer));
                                    buffer.clear();
                                }
                            }
                            // Returns to the outer loop, which checks the keep flag and a reset
                            // again before reading.
                            break;
                        }
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                Log.i(TAG, "ReadThreadCOM: Ops exeption happened");
            }
        }
    }
    public void setKeep(boolean keep) {
        this.keep.set(keep);
    }
    /**
     * Copy of the current buffer. readData holds the buffer's lock around this call and around
     * clearBuffer.
     */
    public byte [] getBuffer(){
        return convertVectorToByteArray(buffer);
    }
    public void clearBuffer(){
        buffer.clear();
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////

    public void createUsbService(Context context){ //function init usb service

        // Must be called before any other method. It stores the context and creates new slot and
        // thread maps, so devices tracked earlier are no longer tracked.
        Log.i(TAG, "createUsbService start");

        mContext = context;
        SERVICE_CONNECTED = true;
        // The receiver is registered before the start-up broadcast below, so that broadcast
        // reaches it.
        setFilter();
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        builder = SerialPortBuilder.createSerialPortBuilder(this);
        serialPortsReadThreads = new HashMap<>();
        serialPorts = new ArrayList<>();
        //IT IS NECESSARY FOR ANALISESHEDULE HAPPENED WHEN USB DEVICES ARE CONNECTED BEFORE START APP
        Intent intent = new Intent(ACTION_USB_ANALISE_WHEN_START_APP);
        mContext.sendBroadcast(intent);

    }

    /**
     * Queues data for the write thread and returns at once. Data for an invalid port is dropped
     * here, and if no write thread has started yet the data is dropped without notice.
     */
    public void write(byte [] data, int portNumber){
        Log.i(TAG, "write:: start");
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "write: invalid portNumber!" + portNumber);
            return;
        }
        if (writeThread != null){
            Log.i(TAG, "write:: writeThread is not null try to write");
            }
        if (writeHandler != null){
            // The port number travels in arg1 and the array in obj, which WriteThread's handler
            // reads back.
            writeHandler.obtainMessage(0, portNumber, 0, data).sendToTarget();
        }
    }

    public void setHandler(Handler mHandler)
    {
        this.mHandler = mHandler;
    }

/**
 * Listens for the system attach and detach actions, the permission replies and the service's own
 * status actions. Discovery hands its steps to itself through these broadcasts.
 */
private static void setFilter(){
    Log.i(TAG, "setFilter:: start");
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_USB_READY);
    filter.addAction(ACTION_USB_ATTACHED);
    filter.addAction(ACTION_USB_DETACHED);
    filter.addAction(ACTION_USB_NOT_SUPPORTED);
    filter.addAction(ACTION_NO_USB);
    filter.addAction(ACTION_USB_PERMISSION_GRANTED);
    filter.addAction(ACTION_USB_PERMISSION_NOT_GRANTED);
    filter.addAction(ACTION_USB_DISCONNECTED);
    filter.addAction(ACTION_CDC_DRIVER_NOT_WORKING);
    filter.addAction(ACTION_USB_DEVICE_NOT_WORKING);
    filter.addAction(ACTION_USB_PERMISSION);
    filter.addAction(ACTION_USB_ANALISE_WHEN_START_APP);
    filter.addAction(ACTION_USB_PERMISSION_RUTOKEN);

    // Newer releases get the not-exported flag; older releases use the plain registration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
        mContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else
        mContext.registerReceiver(usbReceiver, filter);

}
    /**
     * Ports 0..size-1 are valid, so size 3 accepts 0, 1 and 2 but not 3, and an empty list
     * accepts none. A valid port can still have a null slot.
     */
    public static boolean isPortNumberValid(int portNumber){
        Log.i(TAG, "isPortNumberValid:: start, port number: " + portNumber);
        boolean isValid = false;
        if(portNumber >= 0 &&  !(serialPorts.size() - 1 < portNumber)){
            isValid = true;
            Log.i(TAG, "isPortNumberValid: port valid!");
        } else {
            Log.i(TAG, "isPortNumberValid: port not valid!");
        }
        return isValid;
    }

    /**
     * Releases a device from its slot. It stops the read thread if the port is open, releases the
     * device through the builder, tells native code, broadcasts ACTION_USB_DISCONNECTED and
     * finally frees the slot. A free or invalid slot is ignored.
     */
    public static void disconnectDeviceFromPort(int portNumber){
        Log.i(TAG, "disconnectDeviceFromPort:: start");
        if(!isPortNumberValid(portNumber)){
            Log.i(TAG, "disconnectDeviceFromPort: invalid portNumber!" + portNumber);
            return;
        }
        UsbSerialDevice serialDevice = serialPorts.get(portNumber);
        if (serialDevice != null) {
            Log.w(TAG, "disconnectDeviceFromPort:: disconnection device from port: " + portNumber);
            if (serialDevice.isOpen()) {
                stopAndDestroyReadThread(portNumber);
            }
            boolean isDisconnectedPort = builder.disconnectDevice(serialDevice);
            deviceDisconnected(portNumber);
            Log.i(TAG, (isDisconnectedPort)?"disconnectDeviceFromPort: Usb device disconnected":"disconnectDeviceFromPort: Usb device wasnt a serial port");

            Intent intent = new Intent(ACTION_USB_DISCONNECTED);
            mContext.sendBroadcast(intent);
            // The slot is set to null, not removed, so other ports keep their numbers and
            // findFirstFreeAvaiblePortNumber can reuse this one.
            serialPorts.set(portNumber, null);
        }
    }

    /**
     * Matches by system device ID across occupied slots, which lets scanDevices skip devices that
     * already have a port.
     */
    public boolean isSerialPortsExists(int device_id) {
        for(int i = 0; i < serialPorts.size(); i++) {
            if ((serialPorts.get(i) != null) &&
                    (serialPorts.get(i).getDeviceId() == device_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rescans the attached devices on demand, applying in order the vendor skip, the
     * already-tracked check, library support and the one-per-type rule. A device that passes is
     * either reported as granted or sent to a permission request. The first two checks skip
     * silently; the last two broadcast ACTION_USB_NOT_SUPPORTED.
     */
    public void scanDevices(){
        Log.d(TAG, "scanDevices");
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Iterator<Map.Entry<String, UsbDevice>> iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next().getValue();

            if (device.getVendorId() == 3034) {
                Log.w(TAG, "scanDevices: VID 3034 ignore");
                continue;
            }

            if (isSerialPortsExists(device.getDeviceId()))
                continue;

            if (!UsbSerialDevice.isSupported(device)) {
                Log.i(TAG, "scanDevices: not supported!");
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                mContext.sendBroadcast(intent);
                continue;
            }

            if (!isDeviceNeededByUsbDispatcher(getDeviceTypeByVendor(device.getVendorId())))
            {
                Log.i(TAG, "scanDevices: not supported!");
                Intent intent = new Intent(ACTION_USB_NOT_SUPPORTED);
                mContext.sendBroadcast(intent);
                continue;
            }

            Log.d(TAG, String.format("scanDevices: USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
                    device.getVendorId(),
                    device.getProductId(),
                    UsbSerialDevice.isSupported(device),
                    device.getDeviceClass(),
                    device.getDeviceSubclass(),
                    device.getDeviceName()));

            // A device that already has permission goes straight to the granted path, carried
            // under ATTACHED_USB. Otherwise the granted broadcast comes later, after the user
            // answers.
            if (usbManager.hasPermission(device)) {
                Log.i(TAG, "scanDevices: has permission");
                Intent intent = new Intent(ACTION_USB_PERMISSION_GRANTED);
                intent.putExtra(ATTACHED_USB, device);
                mContext.sendBroadcast(intent);
            } else {
                Log.i(TAG, "scanDevices: requesting permission");
                requestUserPermission(device);
            }
        }
    }


    /**
     * Static so that the static methods can register and unregister it. It drives the device
     * lifecycle by action, and most status actions are only logged.
     */
    private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UsbDevice device;
            Log.i(TAG, "BroadcastReceiver usbReceiver: start Action: " + intent.getAction());

            // The permission reply may come under either action, and both are handled the same
            // way.
            if (ACTION_USB_PERMISSION.equals(intent.getAction()) ||
                    ACTION_USB_PERMISSION_RUTOKEN.equals(intent.getAction())) {
                Log.i(TAG, "BroadcastReceiver: action recieved: " + intent.getAction());
                // Reads the system's granted flag and re-broadcasts the device as
                // ACTION_USB_PERMISSION_GRANTED, so a single branch sets up devices from every
                // path.
                boolean isGranted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);

                if (isGranted) {
                    Log.i(TAG, "BroadcastReceiver: granted");
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.i(TAG, (device != null)?"BroadcastReceiver: device recieved : "+ device.getDeviceName() : "BroadcastReceiver: device null");
                    Intent sendPermission = new Intent(ACTION_USB_PERMISSION_GRANTED);
                    sendPermission.putExtra(ATTACHED_USB, device);
                    context.sendBroadcast(sendPermission);
                } else {
                    Log.i(TAG, "BroadcastReceiver: not granted");
                    Intent notPermission = new Intent(ACTION_USB_PERMISSION_NOT_GRANTED);
                    context.sendBroadcast(notPermission);
                }
            }
            else if (intent.getAction().equals(ACTION_USB_ANALISE_WHEN_START_APP)) {
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_ANALISE_WHEN_START_APP);
                // Start-up scan: the same checks as scanDevices without the already-tracked check,
                // since the slot list was just created.
                HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
                Iterator<Map.Entry<String, UsbDevice>> iterator = devices.entrySet().iterator();
                while (iterator.hasNext()) {
                    device = iterator.next().getValue();
                    if (device.getVendorId() == 3034) {
                        Log.w(TAG, "scanDevices: VID 3034 ignore");
                        continue;
                    }

                    Log.d(TAG, String.format("USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
                            device.getVendorId(),
                            device.getProductId(),
                            UsbSerialDevice.isSupported(device),
                            device.getDeviceClass(),
                            device.getDeviceSubclass(),
                            device.getDeviceName()));

                    if (UsbSerialDevice.isSupported(device)) {
                        if(!isDeviceNeededByUsbDispatcher(getDeviceTypeByVendor(device.getVendorId())))
                        {
                            Log.i(TAG, "BroadcastReceiver: not supported!");
                            Intent sendNoUsb = new Intent(ACTION_USB_NOT_SUPPORTED);
                            context.sendBroadcast(sendNoUsb);
                            continue;
                        }
                        if (usbManager.hasPermission(device)){
                            Log.i(TAG, "BroadcastReceiver: has permission");
                            Intent sendPermission = new Intent(ACTION_USB_PERMISSION_GRANTED);
                            sendPermission.putExtra(ATTACHED_USB, device);
                            context.sendBroadcast(sendPermission);
                        } else {
                            Log.i(TAG, "BroadcastReceiver: requesting permission");
                            requestUserPermission(device);
                        }
                    }
                    else {
                        Log.i(TAG, "BroadcastReceiver: not supported!");
                        Intent sendNoUsb = new Intent(ACTION_USB_NOT_SUPPORTED);
                        context.sendBroadcast(sendNoUsb);
                    }
                }
            }
            else if(intent.getAction().equals(ACTION_USB_ATTACHED)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_ATTACHED);
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.i(TAG, (device != null)?"BroadcastReceiver: device recieved : "+ device.getDeviceName() : "BroadcastReceiver: device null");

                // Type is checked before library support. A rejected device gets
                // ACTION_USB_NOT_SUPPORTED and no permission request.
                if (!isDeviceNeededByUsbDispatcher(getDeviceTypeByVendor(device.getVendorId())) || !UsbSerialDevice.isSupported(device)) {
                    Log.i(TAG, "BroadcastReceiver: not supported!");
                    Intent sendNoUsb = new Intent(ACTION_USB_NOT_SUPPORTED);
                    context.sendBroadcast(sendNoUsb);
                    return;
                }

                if (usbManager.hasPermission(device)){
                    Log.i(TAG, "BroadcastReceiver: has permission");
                    Intent sendPermission = new Intent(ACTION_USB_PERMISSION_GRANTED);
                    sendPermission.putExtra(ATTACHED_USB, device);
                    context.sendBroadcast(sendPermission);
                } else {
                    Log.i(TAG, "BroadcastReceiver: requesting permission");
                    requestUserPermission(device);
                }
            }
            else if(intent.getAction().equals(ACTION_USB_DETACHED)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_DETACHED);
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Usb device was disconnected
                int size = serialPorts.size();
                // Frees every slot whose device ID matches the detached device: it stops an open
                // port's read thread, closes the device, frees the slot and tells native code. The
                // size is read once, which holds because set never changes it.
                for(int i = 0; i < size; i++) {
                    if ((serialPorts.get(i) != null) &&
                            (serialPorts.get(i).getDeviceId() == device.getDeviceId())) {
                        Log.i(TAG, "BroadcastReceiver: disconnecting" + device.getDeviceName());
                        boolean isOpenPort = isPortOpened(i);
                        Log.i(TAG, (isOpenPort) ? "BroadcastReceiver: Usb device port is Open, closing it" : "BroadcastReceiver: Usb device port closed");
                        if (isOpenPort) {
                            stopAndDestroyReadThread(i);
                        }
                        serialPorts.get(i).syncClose();
                        serialPorts.set(i, null);
                            deviceDisconnected(i);
                    }
                }
                // Sent after the loop even when no slot matched.
                Intent intnt = new Intent(ACTION_USB_DISCONNECTED);
                context.sendBroadcast(intnt);
            }
            else if(intent.getAction().equals(ACTION_USB_READY)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_READY);
            }
            else if(intent.getAction().equals(ACTION_USB_NOT_SUPPORTED)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_NOT_SUPPORTED);
            }
            else if(intent.getAction().equals(ACTION_NO_USB)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_NO_USB);
            }
            else if(intent.getAction().equals(ACTION_USB_PERMISSION_GRANTED)){ // USB PERMISSION GRANTED
                try {
                    Log.i(TAG, "BroadcastReceiver: action recieved: " + ACTION_USB_PERMISSION_GRANTED);

                    // System replies carry the device under EXTRA_DEVICE and the service's own
                    // broadcasts carry it under ATTACHED_USB, so both keys are tried.
                    UsbDevice device2 = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(device2 == null) {
                        device2 = intent.getParcelableExtra(ATTACHED_USB);
                    }
                    Log.i(TAG, (device2 != null) ? "BroadcastReceiver: device recieved : " + device2.getDeviceName() : "BroadcastReceiver: device null");
                    if (device2 == null) {
                        Log.i(TAG, "error exiting");
                        return;
                    }

                    // Checked again because another device of the same type may have taken a slot
                    // while permission was pending.
                    if (!isDeviceNeededByUsbDispatcher(getDeviceTypeByVendor(device2.getVendorId())))
                    {
                        Log.i(TAG, "not supported!");
                        Intent sendNoPerm = new Intent(ACTION_USB_NOT_SUPPORTED);
                        mContext.sendBroadcast(sendNoPerm);
                        return;
                    }
                    // A failure here, or in creating the serial device below, returns before any
                    // slot is taken.
                    UsbDeviceConnection usbConnection = usbManager.openDevice(device2);
                    Log.i(TAG, (usbConnection != null)?"BroadcastReceiver: connection recieved":"BroadcastReceiver: connection null");
                    if (usbConnection == null) {
                        Log.i(TAG, "error exiting");
                        return;
                    }
                    UsbSerialDevice serialDevice = UsbSerialDevice.createUsbSerialDevice(device2, usbConnection);
                    Log.i(TAG, (serialDevice != null)?"BroadcastReceiver: UsbSerialDevice created OK":"BroadcastReceiver: UsbSerialDevice created FAILED");
                    if (serialDevice == null) {
                        Log.i(TAG, "error exiting");
                        return;
                    }

                    int number = findFirstFreeAvaiblePortNumber();
                    // The free index is either an existing null slot, reused with set, or the
                    // current size, appended. Example: [A, null] gives 1 and uses set; [A, B]
                    // gives 2 and uses add; an empty list gives 0, which equals the size, so it
                    // uses add.
                    if ( number == serialPorts.size() ) {
                        serialPorts.add(serialDevice);
                    } else {
                        serialPorts.set(number, serialDevice);
                    }
                    Log.i(TAG, "BroadcastReceiver: port number given to device: " + number);

                    // The name follows the slot number, so slot 1 becomes ttyACM1.
                    String portName = "ttyACM" + Integer.toString(number);//generate name
                    Log.i(TAG, "BroadcastReceiver: port name given to device: " + portName);
                    serialPorts.get(number).setPortName(portName);

                    // One write thread serves all ports. It starts with the first granted device
                    // and is replaced only after quit.
                    if (writeThread == null) {
                        writeThread = new WriteThread(); //create write thread
                        writeThread.start();
                    }
                    UsbSerialDevice currDevice = serialPorts.get(number);
                    if (currDevice != null) {
                        // Native code receives the vendor and product IDs, the slot and the name.
                        // The port is not opened here, so callers still need openAndSetUpPort.
                        deviceConnected(currDevice.getVid(), currDevice.getPid(), number, currDevice.getPortName());
                        Log.i(TAG,"onSerialPortsDetected: new device - port: "
                                + number
                                + " VID: " + currDevice.getVid()
                                + " PID: " + currDevice.getPid()
                                + " PORT NAME: " + currDevice.getPortName() + " READY!");
                        Intent intent1 = new Intent(ACTION_USB_READY);
                        context.sendBroadcast(intent1);
                    }
                } catch (IllegalArgumentException e) {
                    Log.i(TAG, "BroadcastReceiver: ops exeption happened: ");
                }
            }
            else if(intent.getAction().equals(ACTION_USB_PERMISSION_NOT_GRANTED)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_PERMISSION_NOT_GRANTED);
            }
            else if(intent.getAction().equals(ACTION_USB_DISCONNECTED)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_DISCONNECTED);
            }
            else if(intent.getAction().equals(ACTION_CDC_DRIVER_NOT_WORKING)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_CDC_DRIVER_NOT_WORKING);
            }
            else if(intent.getAction().equals(ACTION_USB_DEVICE_NOT_WORKING)){
                Log.i(TAG, "BroadcastReceiver: action recieved: "+ ACTION_USB_DEVICE_NOT_WORKING);
            }
            // Logged after every action that does not return early.
            Log.i(TAG, "BroadcastReceiver: size of connected devices = " + countConnectedDevices());
        }
    };

    @Override
    public void onSerialPortsDetected(List<UsbSerialDevice> serialPorts) {

    }

    /**
     * Single background looper thread that performs writes in the order they were posted, so
     * write() returns without waiting on the device.
     */
    private static class WriteThread extends Thread {
        private Looper looper = null;

        /**
         * Stopping the looper ends run. This does nothing if run has not yet reached the point
         * where the looper is set.
         */
        public void quit(){

            if (looper != null) {
                Log.w(TAG, "writeThread QUIT");
                looper.quit();
            }
        }

        public void run(){

            Looper.prepare();
            looper = Looper.myLooper();
            // A Handler built with no arguments binds to the looper of the thread that creates it,
            // which here is this thread after Looper.prepare.
            writeHandler = new Handler(){
                @Override
                public void handleMessage(Message msg){
                    Log.i(TAG, "WriteThread:: messageRecieved");
                    // Unpacks what write() packed: the port in arg1 and the bytes in obj.
                    int portNum = msg.arg1;
                    byte [] data = (byte[]) msg.obj;
                    // The port is validated again because the slot list can change between posting
                    // and handling, and a detached device leaves its slot null.
                    if(isPortNumberValid(portNum) && serialPorts.get(portNum) != null && serialPorts.get(portNum).getOutputStream() != null){
                    serialPorts.get(portNum).getOutputStream().write(data);
                    } else {Log.i(TAG, "WriteThread:: write error, invalid port number or no device");}
                }
            };
            // Handles messages until quit stops the looper.
            Looper.loop();
        }
    }
    /**
     * Implemented in native code. The receiver calls it once a granted device has its slot and
     * name.
     */
    private static native void deviceConnected(int vid, int pid, int portNumber, String port);
    /**
     * Called on the port's read thread with one burst of barcode-scanner bytes.
     */
    private static native void sendBarcodeDataToUsbDispatcher(int portNumber, byte[] data);
    /**
     * Called when a slot is freed by disconnectDeviceFromPort or by a detach event.
     */
    private static native void deviceDisconnected(int portNumber);
}
