package com.felhr.usbserial;

import java.util.List;

/**
 * Stand-in for the UsbSerial library's SerialPortCallback: what a SerialPortBuilder hands the
 * serial ports it found to.
 */
public interface SerialPortCallback {
    void onSerialPortsDetected(List<UsbSerialDevice> serialPorts);
}
