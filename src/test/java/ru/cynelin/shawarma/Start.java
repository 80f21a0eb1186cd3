package ru.cynelin.shawarma;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cynelin.shawarma.host.QtModel;

/**
 * Starts the app the way Android does, under Robolectric: the launcher activity named by the
 * manifest is created, started and resumed. Prints what it shows and what reached the model.
 * Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        System.out.println("launcher intent: " + launch);
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) launcher, launch).setup().get();
        System.out.println("activity: " + activity.getClass().getName() + " "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        System.out.println("shows: title \"" + activity.getTitle() + "\", window "
                + activity.getWindow().getDecorView().getWidth() + "x"
                + activity.getWindow().getDecorView().getHeight()
                + " (the Qt application draws the screens)");
        System.out.println("model calls: " + QtModel.calls());
    }
}
