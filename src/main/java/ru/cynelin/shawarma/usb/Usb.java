/*
 * Lists attached USB devices through the MultiPos driver and keeps those that pass an optional
 * vendor-id filter. setDeviceFilter stores the filter used by later discover calls. discover
 * rebuilds the shared device list each time and returns that same list object, so earlier results
 * change when it runs again.
 */
package ru.cynelin.shawarma.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.multipos.MultiPosDriver;
import com.crestwavetech.multipos.RxMultipos;

import java.util.ArrayList;
import java.util.List;

public class Usb {
    RxMultipos rxMultipos = null;
    /**
     * An empty list means no filtering; setDeviceFilter keeps the caller's list itself, not a
     * copy.
     */
    private List<Integer> venderIdList = new ArrayList<Integer>();
    private List<UsbDevice> mUsbDevices = new ArrayList<UsbDevice>();

    public Usb(Context context){
        rxMultipos = MultiPosDriver.getRxMultipos(context);
    }

    public void setDeviceFilter(List<Integer> vendorIdList) {
        System.out.println("Set USB devices filter: " + vendorIdList.toString());
        venderIdList = vendorIdList;
    }

    public List<UsbDevice> discover(){
        try {
            System.out.println("Usb devices discovering...");
            // Cleared first so repeated discovery does not accumulate devices from earlier calls.
            mUsbDevices.clear();
            List<UsbDevice> usbDevices = rxMultipos.getUsbDevices();
            System.out.println("Usb devices discovery finished");

            boolean vendorIdFilterIsNotClear = !venderIdList.isEmpty();

            System.out.println("--------USB------\n");
            for (UsbDevice device : usbDevices){
                // Devices without a name, and devices already added in this pass, are skipped.
                boolean isNotEmpty = device.getDeviceName() != null && !mUsbDevices.contains(device);

                if (isNotEmpty){
                    boolean filterDisabled = !vendorIdFilterIsNotClear;
                    boolean filterEnabledAndDeviceInList = vendorIdFilterIsNotClear && venderIdList.contains(device.getVendorId());
                    // With filter [1234], a device with vendor id 1234 is kept and one with 5678
                    // is dropped; with an empty filter both are kept.
                    if (filterDisabled || filterEnabledAndDeviceInList){
                        System.out.println("Device Name: " + device.getDeviceName());
                        System.out.println("Manufacturer name: " + device.getManufacturerName());
                        System.out.println("Product name: " + device.getProductName());
                        System.out.println("Serial number: " + device.getSerialNumber());
                        System.out.println("Vendor id: " + device.getVendorId());
                        System.out.println("Product id: " + device.getProductId());
                        mUsbDevices.add(device);
                    }
                }
            }
            System.out.println("--------USB------\n");

        }catch (NullPointerException e){
            System.err.println(e.getLocalizedMessage());
        }
        return mUsbDevices;
    }
}
