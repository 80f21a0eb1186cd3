/*
 * syncOpen must come first: until it sets open, send, setFlowControl and the line setters send
 * nothing, though the setters still store their values for the next open. A daemon thread feeds
 * the IN endpoint into the SerialInputStream until syncClose drops the request. disconnect also
 * closes the connection, after which syncOpen returns false.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the UsbSerial library's UsbSerialDevice: a serial port over a USB device that has
 * an interface with a bulk IN and a bulk OUT endpoint, driven through Android's
 * UsbDeviceConnection. Opening claims that interface; bytes written go out with bulkTransfer on
 * the OUT endpoint, bytes from the device come in through UsbRequests on the IN endpoint, one byte
 * a request (Robolectric's UsbRequest completes only when the whole requested length came). Line
 * settings are sent as CDC SET_LINE_CODING (baud, stop bits 1/1.5(3)/2, parity, data bits) and
 * the flow control as SET_CONTROL_LINE_STATE (RTS raised for RTS/CTS (1), DTR for DSR/DTR (2)).
 */
public class UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CLASS_REQUEST_OUT = 0x21;
    private static final int TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final SerialInputStream inputStream = new SerialInputStream(this);
    private final SerialOutputStream outputStream = new SerialOutputStream(this);
    private String portName;
    private volatile boolean open;
    private boolean connected = true;
    private UsbRequest request;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity = 0;
    private int stopBits = 1;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, UsbInterface dataInterface) {
        this.device = device;
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        this.outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
    }

    /**
     * Unlike the UsbSerial library, which decides support and picks a chip driver (CDC, FTDI,
     * CP210x, CH34x, PL2303) by vendor and product IDs and device class, this stub accepts any
     * device with an interface that has bulk IN and OUT endpoints, and always speaks CDC to it.
     */
    public static boolean isSupported(UsbDevice device) {
        return dataInterface(device) != null;
    }

    /** Null when the device has no serial data interface. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface dataInterface = dataInterface(device);
        return dataInterface == null ? null : new UsbSerialDevice(device, connection, dataInterface);
    }

    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /** Claims the data interface, applies the line settings and starts receiving. */
    public boolean syncOpen() {
        if (open || !connected || !connection.claimInterface(dataInterface, true)) {
            return open;
        }
        UsbRequest inRequest = new UsbRequest();
        if (!inRequest.initialize(connection, inEndpoint)) {
            connection.releaseInterface(dataInterface);
            return false;
        }
        request = inRequest;
        open = true;
        sendLineCoding();
        Thread receiver = new Thread(() -> receive(inRequest), "UsbSerialDevice-" + device.getDeviceName());
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    private void receive(UsbRequest inRequest) {
        ByteBuffer one = ByteBuffer.allocate(1);
        while (inRequest.queue(one, 1)) {
            synchronized (this) {
                if (!open || request != inRequest || connection.requestWait() != inRequest) {
                    return;
                }
            }
            inputStream.receive(one.get(0));
            one.clear();
        }
    }

    public void syncClose() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            request.close();
            request = null;
        }
        connection.releaseInterface(dataInterface);
    }

    boolean disconnect() {
        boolean wasConnected = connected;
        syncClose();
        if (connected) {
            connection.close();
            connected = false;
        }
        return wasConnected;
    }

    public boolean isOpen() {
        return open;
    }

    void send(byte[] data) {
        if (open) {
            connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT_MS);
        }
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    public void setFlowControl(int flowControl) {
        int lines = flowControl == 1 ? 2 : flowControl == 2 ? 1 : 0;
        if (open) {
            connection.controlTransfer(CLASS_REQUEST_OUT, SET_CONTROL_LINE_STATE, lines, 0, null, 0, TIMEOUT_MS);
        }
    }

    private void sendLineCoding() {
        if (!open) {
            return;
        }
        int charFormat = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(CLASS_REQUEST_OUT, SET_LINE_CODING, 0, 0, coding, coding.length, TIMEOUT_MS);
    }

    public SerialInputStream getInputStream() {
        return inputStream;
    }

    public SerialOutputStream getOutputStream() {
        return outputStream;
    }

    public int getVid() {
        return device.getVendorId();
    }

    public int getPid() {
        return device.getProductId();
    }

    public int getDeviceId() {
        return device.getDeviceId();
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }
}
