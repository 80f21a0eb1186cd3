/*
 * Tests the Bluetooth helper against Robolectric's adapter: bonded-device listing filtered by
 * name, broadcast-driven discovery, waiting for discovery to start, and opening the system
 * settings. device creates a named remote device through the adapter shadow. found delivers
 * ACTION_FOUND as Android would and idles the main looper, so the registered receivers run before
 * it returns.
 */
package ru.cynelin.shawarma.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Android announces a device the running discovery found. */
    public static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoverSyncKeepsNamedBondedDevicesMatchingFilter() {
        // The filter "Mp200" matches "MP200-01" and "mp200 b" regardless of case and drops
        // "Headset". The device with a null name is dropped even with no filter set.
        BluetoothDevice pinpad = device("00:11:22:33:44:01", "MP200-01");
        BluetoothDevice lower = device("00:11:22:33:44:02", "mp200 b");
        BluetoothDevice headset = device("00:11:22:33:44:03", "Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(
                Arrays.asList(pinpad, lower, headset, device("00:11:22:33:44:04", null))));
        Bluetooth bluetooth = new Bluetooth(RuntimeEnvironment.getApplication());
        bluetooth.setDeviceFilter("Mp200");
        assertEquals(new HashSet<>(Arrays.asList(pinpad, lower)), new HashSet<>(bluetooth.discoverSync()));
        bluetooth.setDeviceFilter(null);
        assertEquals(new HashSet<>(Arrays.asList(pinpad, lower, headset)), new HashSet<>(bluetooth.discoverSync()));
    }

    @Test
    public void discoverAsyncCollectsFoundDevicesAndWaitsForStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter starts disabled to show that discoverAsync switches it on; mBluetoothAdapter
        // is a static field of Bluetooth.
        shadowOf(Bluetooth.mBluetoothAdapter).setEnabled(false);
        Bluetooth bluetooth = new Bluetooth(context);
        bluetooth.setDeviceFilter("mp200");
        bluetooth.discoverAsync();
        assertTrue(Bluetooth.mBluetoothAdapter.isEnabled());
        assertTrue(bluetooth.getDiscoverStatus());
        BluetoothDevice pinpad = device("00:11:22:33:44:01", "MP200-01");
        // The pinpad is announced twice but kept once, the headset is filtered out, and the
        // nameless device is ignored.
        for (BluetoothDevice device : Arrays.asList(pinpad, pinpad, device("00:11:22:33:44:03", "Headset"),
                device("00:11:22:33:44:04", null))) {
            found(device);
        }
        assertEquals(Collections.singletonList(pinpad), bluetooth.getDevices());
        bluetooth.cancelDiscover();
        assertFalse(bluetooth.getDiscoverStatus());

        // The loop sleeps until the waiter is in a timed wait, or has died. This ensures the
        // started broadcast arrives only after the waiter is blocked, and the alive check shows it
        // did not return on its own.
        Thread waiter = new Thread(bluetooth::waitDiscoveryStart);
        waiter.start();
        while (waiter.getState() != Thread.State.TIMED_WAITING && waiter.isAlive()) Thread.sleep(5);
        assertTrue(waiter.isAlive());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        // Once discovery finishes, no receiver for ACTION_FOUND may stay registered.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND)));

        // setUp with an activity opens the system Bluetooth settings screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bluetooth.setUp(activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
