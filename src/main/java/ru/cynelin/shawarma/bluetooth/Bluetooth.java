/*
 * Collects nearby Bluetooth devices into one shared list, mBluetoothDevices, in one of two ways.
 * discoverSync blocks on the RxMultipos device query, while discoverAsync registers mReceiver and
 * starts adapter discovery so that ACTION_FOUND broadcasts fill the list. Both clear the list
 * first and keep only named devices that are not already listed and, when a filter is set, whose
 * names contain it ignoring case. waitDiscoveryStart pairs with discoverAsync by waiting on
 * mReceiver, which notifies on the STARTED broadcast. getDevices hands out the live list, so
 * callers see entries appear as broadcasts arrive.
 */
package ru.cynelin.shawarma.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.crestwavetech.multipos.MultiPosDriver;
import com.crestwavetech.multipos.RxMultipos;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Bluetooth {

    /**
     * One adapter object, fetched once when the class loads and shared by every instance.
     */
    public static final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    RxMultipos rxMultipos = null;

    private Context mContext;
    /**
     * Both the working state and the result: each discovery clears it, and getDevices and
     * discoverSync return this same object rather than a copy.
     */
    private List<BluetoothDevice> mBluetoothDevices = new ArrayList<BluetoothDevice>();
    /**
     * Null or empty turns filtering off; otherwise a device is kept when its upper-cased name
     * contains the upper-cased filter, so filter "pos" keeps "MPOS-01".
     */
    private String deviceFilter;

    public Bluetooth(Context context) {
        mContext = context;
        rxMultipos = MultiPosDriver.getRxMultipos(context);
    }

    public List<BluetoothDevice> getDevices(){
        return mBluetoothDevices;
    }

    public void setDeviceFilter(String filter) {
        System.out.println("Set Bluetooth devices filter: " + filter);
        deviceFilter = filter;
    }

    public List<BluetoothDevice> discoverSync() {
        try {
            System.out.println("Bluetooth devices sync discovering...");
            mBluetoothDevices.clear();
            // Blocks the calling thread for up to 1*60 = 60 seconds. A timeout or query error
            // surfaces as a runtime exception caught below, which leaves the list empty because it
            // was cleared just above.
            List<BluetoothDevice> bluetoothDevices = rxMultipos.getBluetoothDevices().timeout(1*60, TimeUnit.SECONDS).blockingGet();
            System.out.println("Bluetooth devices discovery finished");

            final boolean filterDevName = deviceFilter != null && !deviceFilter.isEmpty();
            System.out.println("-----Bluetooth---\n");
            for (BluetoothDevice device : bluetoothDevices) {
                // Unnamed devices are dropped before filtering, which also keeps
                // getName().toUpperCase() from running on null. The contains check skips a device
                // already in the list.
                boolean addToList = device.getName() != null && !mBluetoothDevices.contains(device);
                if (addToList && (!filterDevName || device.getName().toUpperCase().contains(deviceFilter.toUpperCase()))) {
                    System.out.println("Device Name: " + device.getName());
                    System.out.println("deviceHardwareAddress: " + device.getAddress());
                    System.out.println("type: " + device.getType());
                    System.out.println("hash: " + device.hashCode());
                    mBluetoothDevices.add(device);
                }
            }
            System.out.println("-----Bluetooth---\n");

        } catch (RuntimeException e) {
            System.err.println(e.getLocalizedMessage());
        }
        // Returns the field itself, so later calls to discoverSync or discoverAsync clear this
        // same list under the caller.
        return mBluetoothDevices;
    }

    public void discoverAsync() {
        try {
            System.out.println("Bluetooth device async discovering...");
            mBluetoothDevices.clear();

            // Register for broadcasts when discovery starts, finds a device, and when
            // discovery finishes
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // From Android O on, the overload that takes flags is used so that the receiver is
            // registered as exported; older versions use the two-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            else mContext.registerReceiver(mReceiver, filter);


            BluetoothAdapter adapter = mBluetoothAdapter;
            if (!adapter.isEnabled()) {
                System.out.println("Bluetooth enabling...");
                // If enabling has not finished when startDiscovery runs, discovery may fail to
                // start, and the receiver is then unregistered by the next line.
                adapter.enable();
            }
            // No discovery started means no FINISHED broadcast to unregister the receiver.
            if (!adapter.startDiscovery()) mContext.unregisterReceiver(mReceiver);

        } catch (RuntimeException e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    public void cancelDiscover() {
        System.out.println("Bluetooth discovering cancel");
        mBluetoothAdapter.cancelDiscovery();
    }

    public boolean getDiscoverStatus() {
        return mBluetoothAdapter.isDiscovering();
    }

    /**
     * Meant to follow discoverAsync. It returns at once if the adapter already reports discovery
     * in progress.
     */
    public void waitDiscoveryStart() {
        System.out.println("Bluetooth discovery start waiting...");
        // The lock is mReceiver itself, the same object whose synchronized (this) block calls
        // notify(), so a STARTED broadcast wakes this wait; taken before the status check, so no
        // such notify falls between the check and the wait. It gives up after 10000 ms (10 s) and
        // returns the same way on wake-up, timeout or interrupt, so getDiscoverStatus() tells
        // which happened.
        synchronized (mReceiver) {
            if (getDiscoverStatus()) {
                System.out.println("Already started!");
                return;
            }
            try {
                mReceiver.wait(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Create a BroadcastReceiver for discovery start, end and when it finds a device
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Inside the anonymous class, this is mReceiver, the same monitor waitDiscoveryStart
            // waits on. notify() needs that monitor held, and holding it also serializes list
            // updates across broadcasts.
            synchronized (this) {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    System.out.println("BluetoothAdapter.ACTION_DISCOVERY_STARTED");
                    notify();

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    System.out.println("BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
                    // This run is over: discoverAsync registers the receiver again for the next.
                    mContext.unregisterReceiver(this);

                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Applies the same keep rules as discoverSync, so repeated ACTION_FOUND
                    // broadcasts for one device add it only once.
                    final boolean filterDevName = deviceFilter != null && !deviceFilter.isEmpty();
                    boolean addToList = device.getName() != null && !mBluetoothDevices.contains(device);
                    if (addToList && (!filterDevName || device.getName().toUpperCase().contains(deviceFilter.toUpperCase()))) {
                        System.out.println("-----Bluetooth---\n");
                        System.out.println("Device Name: " + device.getName());
                        System.out.println("deviceHardwareAddress: " + device.getAddress());
                        System.out.println("type: " + device.getType());
                        System.out.println("hash: " + device.hashCode());
                        System.out.println("-----Bluetooth---\n");
                        mBluetoothDevices.add(device);
                    }

                }
            }
        }
    };

    /**
     * Static and independent of any instance. It only opens the system Bluetooth settings screen
     * through the given context and changes no state here.
     */
    public static void setUp(Context mContext) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.startActivity(intent);
    }
}
