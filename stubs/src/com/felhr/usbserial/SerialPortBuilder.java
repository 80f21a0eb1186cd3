package com.felhr.usbserial;

import android.content.Context;

/**
 * Stand-in for the UsbSerial library's SerialPortBuilder: made for a callback, it disconnects
 * serial devices. It registers no receivers of its own (the caller finds and opens the devices),
 * so there are no listeners to unregister.
 */
public class SerialPortBuilder {
    private SerialPortBuilder() {
    }

    /** Finds no ports by itself, so the callback is never called. */
    public static SerialPortBuilder createSerialPortBuilder(SerialPortCallback callback) {
        return new SerialPortBuilder();
    }

    /** Closes the device's port and its connection; false when it was disconnected already. */
    public boolean disconnectDevice(UsbSerialDevice device) {
        return device.disconnect();
    }

    public void unregisterListeners(Context context) {
    }
}
