/*
 * Checks that Usb lists the devices Robolectric's UsbManager reports, optionally limited to a list
 * of vendor ids. attach registers each device before Usb is built. The test then changes the
 * filter between discover calls on the same instance.
 */
package ru.cynelin.shawarma.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

    /** Plugs a USB device in. */
    public static UsbDevice attach(String name, int vendorId) {
        // Builds a device with no configurations whose serial, "SN" plus the vendor id, is given
        // both to the builder and by the serial reader, then registers it with permission granted.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "Maker", "Pinpad", "1.0",
                new UsbConfiguration[0], "SN" + vendorId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + vendorId;
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void discoverListsAttachedDevicesByVendorFilter() {
        UsbDevice ingenico = attach("/dev/bus/usb/001/002", 1947);
        UsbDevice other = attach("/dev/bus/usb/001/003", 1234);
        Usb usb = new Usb(RuntimeEnvironment.getApplication());
        // The results are compared as sets because the order of the listed devices is not
        // asserted; a second discover still gives two, so repeated calls add no copies.
        assertEquals(new HashSet<>(Arrays.asList(ingenico, other)), new HashSet<>(usb.discover()));
        assertEquals(2, usb.discover().size());
        // Only vendor 1947, the first device, matches; 4554 matches no attached device.
        usb.setDeviceFilter(Arrays.asList(1947, 4554));
        assertEquals(Collections.singletonList(ingenico), new ArrayList<>(usb.discover()));
        // An empty filter lists every device again.
        usb.setDeviceFilter(new ArrayList<Integer>());
        assertEquals(2, usb.discover().size());
    }
}
