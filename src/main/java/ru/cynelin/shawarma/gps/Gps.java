/*
 * Checks whether the GPS location provider is on and opens the system location settings screen so
 * the user can turn it on.
 */
package ru.cynelin.shawarma.gps;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class Gps {

    /**
     * Returns false when the lookup or the provider query throws, for example with a null Context,
     * and prints the result to standard output.
     */
    public boolean isEnabled(Context cx) {
        boolean gps_enabled = false;
        try {
            LocationManager lm = (LocationManager) cx.getSystemService(Context.LOCATION_SERVICE);

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        System.out.println("GPS is " + (gps_enabled ? "enabled" : "disabled") );
        return gps_enabled;
    }

    /**
     * Any exception from startActivity is caught and dropped, so the caller is not told when the
     * screen fails to open.
     */
    public void openGpsSettings(Context cx) {
        try {
            System.err.println( "Opening Android settings menu..." );
            cx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ex) {
        }
    }
}
