/*
 * Checks that Gps.isEnabled looks only at the GPS provider, so an enabled network provider alone
 * counts as off, that a null context gives false, and that openGpsSettings starts the location
 * source settings screen.
 */
package ru.cynelin.shawarma.gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    @Test
    public void followsGpsProviderOnlyAndOpensLocationSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        var lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        Gps gps = new Gps();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(gps.isEnabled(activity));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(gps.isEnabled(activity));
        // A null context returns false rather than throwing.
        assertFalse(gps.isEnabled(null));

        gps.openGpsSettings(activity);
        // The shadow records the started intent without launching it, so its action can be read
        // back here.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
