package ru.cynelin.shawarma.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Stand-in for the Qt model's side of ru.cynelin.shawarma.usbService.UsbService's native methods: each call goes to {@link QtModel}.
 * It extends Robolectric's shadow of the Android base class, which the class keeps. */
@Implements(className = "ru.cynelin.shawarma.usbService.UsbService", isInAndroidSdk = false)
public class ShadowUsbService extends ShadowService {

    @Implementation
    protected static void deviceConnected(int vid, int pid, int portNumber, String port) {
        QtModel.record("deviceConnected", vid, pid, portNumber, port);
    }

    @Implementation
    protected static void sendBarcodeDataToUsbDispatcher(int portNumber, byte[] data) {
        QtModel.record("sendBarcodeDataToUsbDispatcher", portNumber, data);
    }

    @Implementation
    protected static void deviceDisconnected(int portNumber) {
        QtModel.record("deviceDisconnected", portNumber);
    }
}
