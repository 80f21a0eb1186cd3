package com.felhr.usbserial;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the UsbSerial library's SerialInputStream: the bytes an open UsbSerialDevice has
 * received. read() waits for the next byte and gives -1 once the port is closed and drained;
 * available() counts the bytes still to read and, when there are none, waits a short idle gap
 * so that a burst still arriving from the device counts as one.
 */
public class SerialInputStream extends InputStream {
    private static final long IDLE_GAP_MS = 50;
    private final UsbSerialDevice device;
    private final LinkedBlockingDeque<Byte> received = new LinkedBlockingDeque<>();

    SerialInputStream(UsbSerialDevice device) {
        this.device = device;
    }

    void receive(byte b) {
        received.add(b);
    }

    @Override
    public int read() throws IOException {
        try {
            while (device.isOpen() || !received.isEmpty()) {
                Byte b = received.poll(100, TimeUnit.MILLISECONDS);
                if (b != null) {
                    return b & 0xFF;
                }
            }
            return -1;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    @Override
    public int available() throws IOException {
        try {
            if (received.isEmpty()) {
                Byte b = received.poll(IDLE_GAP_MS, TimeUnit.MILLISECONDS);
                if (b != null) {
                    received.addFirst(b);
                }
            }
            return received.size();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }
}
