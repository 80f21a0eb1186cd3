package com.felhr.usbserial;

import java.io.OutputStream;

/**
 * Stand-in for the UsbSerial library's SerialOutputStream: bytes written go to the device of an
 * open UsbSerialDevice.
 */
public class SerialOutputStream extends OutputStream {
    private final UsbSerialDevice device;

    SerialOutputStream(UsbSerialDevice device) {
        this.device = device;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] b) {
        device.send(b);
    }
}
