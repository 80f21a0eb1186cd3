/*
 * Checks three things under Robolectric. Nfc reports support only once the NFC system feature and
 * adapter hardware are both present. isEnabled follows the adapter's enabled flag. setUp opens the
 * system NFC settings screen.
 */
package ru.cynelin.shawarma.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    @Test
    public void followsFeatureAndAdapterAndOpensSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Nfc nfc = new Nfc();
        // The default Robolectric device has no NFC feature, so hasNfc starts out false.
        assertFalse(nfc.hasNfc(activity));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        assertTrue(nfc.hasNfc(activity));
        // The adapter only exists after the hardware flag is set, so it is fetched here rather
        // than earlier.
        var adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(true);
        assertTrue(nfc.isEnabled(activity));
        adapter.setEnabled(false);
        assertFalse(nfc.isEnabled(activity));

        nfc.setUp(activity);
        // setUp works by starting an activity, so the test reads the action of the next started
        // intent.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
