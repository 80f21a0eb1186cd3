/*
 * Exercises MultiposPinpad over USB and Bluetooth. Discovery fills a list of pinpads, and
 * connection succeeds only for a discovered one. pay, refund and reversal return whether the
 * pinpad approved, and the mTrGet getters describe the last transaction. UsbTest.attach and the
 * BluetoothTest helpers supply the devices. Amounts are passed as text; a malformed amount sends
 * nothing and leaves the previous answer in place, and after stopDriver the operations fail.
 */
package ru.cynelin.shawarma.multiposPinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ru.cynelin.shawarma.bluetooth.BluetoothTest;
import ru.cynelin.shawarma.usb.UsbTest;

@RunWith(RobolectricTestRunner.class)
public class MultiposPinpadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MultiposPinpad pinpad = new MultiposPinpad();

    @Test
    public void usbPinpadConnectsAndPays() {
        // Of the three attached devices, discovery keeps only 3238 and 4554; 1234 is not listed,
        // so getUsbPinpad(1234) returns null.
        UsbDevice skypos = UsbTest.attach("/dev/bus/usb/001/002", 3238);
        UsbDevice sber = UsbTest.attach("/dev/bus/usb/001/003", 4554);
        UsbTest.attach("/dev/bus/usb/001/004", 1234);
        pinpad.discoverUsbPinpads(context);
        // Compared as sets, so the order of discovery does not matter.
        assertEquals(new HashSet<>(Arrays.asList(skypos, sber)), new HashSet<>(Arrays.asList(pinpad.getUsbPinpads())));
        assertEquals(sber, pinpad.getUsbPinpad(4554));
        assertNull(pinpad.getUsbPinpad(1234));
        assertTrue(pinpad.connectUsbPinPad(context, 3238));
        assertTrue(pinpad.isConnected());
        assertTrue(pinpad.pay("150.00"));
        // A successful payment leaves response code "00" and a 12-character RRN.
        assertEquals("00", pinpad.mTrGetResponseCode());
        assertEquals(12, pinpad.mTrGetRrn().length());
        // The slip lists the amount and then the card number from mTrGetCardNumber on the next
        // line.
        assertTrue(pinpad.mTrGetSlip().contains("Amount: 150.00\nCard: " + pinpad.mTrGetCardNumber()));
    }

    @Test
    public void operationsReturnThePinpadAnswer() {
        UsbTest.attach("/dev/bus/usb/001/005", 1947);
        pinpad.discoverUsbPinpads(context);
        assertTrue(pinpad.connectUsbPinPad(context, 1947));
        assertTrue(pinpad.pay("200.00"));
        String rrn = pinpad.mTrGetRrn();
        // The refund and the reversal both refer to the original payment by its RRN.
        assertTrue(pinpad.refund("50.00", rrn));
        assertTrue(pinpad.reversal("150.00", rrn));
        // Declined by the pinpad (the payment is reversed), then a malformed amount sends nothing.
        assertFalse(pinpad.reversal("150.00", rrn));
        // The pinpad declines the repeated reversal with response code "25".
        assertEquals("25", pinpad.mTrGetResponseCode());
        // "15O.00" contains a letter, and the refund amount is empty, so nothing is sent and the
        // response code stays "25" from the decline.
        assertFalse(pinpad.pay("15O.00"));
        assertFalse(pinpad.refund("", rrn));
        assertEquals("25", pinpad.mTrGetResponseCode());
        assertTrue(pinpad.pay("10.00"));
        // reversalLast needs no RRN; its slip names the original transaction's RRN.
        assertTrue(pinpad.reversalLast("10.00"));
        assertTrue(pinpad.mTrGetSlip().contains("Original RRN: "));
        // && stops at the first failing call, so a failure here does not show which service call
        // failed.
        assertTrue(pinpad.testHostConnection() && pinpad.openServiceMenu() && pinpad.uploadLogs()
                && pinpad.activation() && pinpad.tmsSession(1) && pinpad.report());
        assertTrue(pinpad.fullReport());
        assertTrue(pinpad.closeDay());
        assertTrue(pinpad.mTrGetMessage().length() > 0);

        pinpad.stopDriver();
        assertFalse(pinpad.isConnected());
        assertFalse(pinpad.testConnection());
        // Nothing is sent, so the day closing that succeeded last is not reported again.
        assertFalse(pinpad.pay("10.00"));
        assertFalse(pinpad.refund("10.00", rrn));
        assertFalse(pinpad.reversal("10.00", rrn));
        // Not among the discovered pinpads.
        assertFalse(pinpad.connectUsbPinPad(context, 1234));
    }

    @Test
    public void bluetoothPinpadIsDiscoveredAndConnects() {
        BluetoothDevice mp200 = BluetoothTest.device("00:11:22:33:44:01", "MP200-01");
        // The device is bonded first; BluetoothTest.found then reports it as found during
        // discovery.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(mp200));
        pinpad.discoverBluetoothPinpads(context);
        // Called before the status check, which then reports that discovery is running.
        pinpad.waitBluetoothDiscoveryStart();
        assertTrue(pinpad.getBluetoothDiscoverStatus());
        BluetoothTest.found(mp200);
        BluetoothTest.found(BluetoothTest.device("00:11:22:33:44:03", "Headset"));
        // Of the two found devices, only the MP200 pinpad is listed; the headset is left out.
        assertArrayEquals(new BluetoothDevice[] {mp200}, pinpad.getBluetoothPinpads());
        pinpad.cancelBluetoothDiscover();
        assertFalse(pinpad.getBluetoothDiscoverStatus());

        assertTrue(pinpad.connectBluetoothPinPad(context, "00:11:22:33:44:01"));
        assertTrue(pinpad.isConnected());
        // A five-byte address is refused, and the earlier connection is not the subject of this
        // check.
        assertFalse(pinpad.connectBluetoothPinPad(context, "00:11:22:33:44"));
    }
}
