/*
 * Switches the torch of the first camera the camera service lists on or off, printing any camera
 * access failure and otherwise ignoring it.
 */
package ru.cynelin.shawarma.cameraScanner;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class CameraScanner {
    public void turnFlashlight(Context context, boolean status) {
        CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        System.out.println("Turn "+ (status?"on":"off") + " flashlight");
        String cameraId = null;

        try {
            // The first id in the list is taken; with no cameras the index is out of bounds, and
            // that exception is not caught here.
            cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, status);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
