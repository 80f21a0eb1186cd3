/*
 * Checks that the manifest makes GalleryActivity the launch target of the package, and that
 * starting the activity with that launch intent brings it to the resumed stage.
 */
package ru.cynelin.shawarma.galleryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void androidStartsTheLauncherFromTheManifestAndItResumes() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // getLaunchIntentForPackage returns null when no activity declares MAIN with LAUNCHER, so
        // the null check must pass before getComponent is called.
        Intent launch = pm.getLaunchIntentForPackage("ru.cynelin.shawarma");
        assertNotNull(launch);
        assertEquals(GalleryActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, postCreate, resume and visible; the lifecycle monitor then
        // reports the stage the activity actually reached, so a crash or an early finish shows up
        // in this assertion.
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class, launch).setup();
        assertEquals(Stage.RESUMED,
                ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get()));
    }
}
