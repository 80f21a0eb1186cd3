/*
 * Checks that turnFlashlight switches the torch of camera "0", the first of the two cameras
 * registered through the CameraManager shadow, on and then off, while the torch of camera "1"
 * stays untouched.
 */
package ru.cynelin.shawarma.cameraScanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {

    @Test
    public void switchesFirstCameraTorchOnAndOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        var cameras = shadowOf(manager);
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Camera "1" is given a recorded torch state of off so the later read can show it was left
        // alone.
        manager.setTorchMode("1", false);
        CameraScanner scanner = new CameraScanner();

        scanner.turnFlashlight(context, true);
        assertTrue(cameras.getTorchMode("0"));
        assertFalse(cameras.getTorchMode("1"));
        scanner.turnFlashlight(context, false);
        assertFalse(cameras.getTorchMode("0"));
    }
}
