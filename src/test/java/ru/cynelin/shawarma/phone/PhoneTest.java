/*
 * Tests Phone's device helpers under Robolectric: dialing, model name, package lookup, SIM state,
 * sharing a base64 image through MediaStore, and detecting and starting a companion package's
 * service. install adds packages to the shadow package manager, and SIM states are set per slot on
 * the shadow telephony manager. Results are read back from the intents and services the activity
 * starts and from the shadow content resolver.
 */
package ru.cynelin.shawarma.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    /**
     * Package whose service the tests expect Phone to detect and start.
     */
    private static final String VIKI = "ru.cynelin.vikidriver";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowTelephonyManager sims =
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    private final Phone phone = new Phone();

    /**
     * Builds a minimal PackageInfo, so each test can set flags such as FLAG_SYSTEM or FLAG_STOPPED
     * on the installed app.
     */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void dialsSharesAndReadsTheDevice() throws Exception {
        // Spaces around the number are dropped: the dial URI becomes tel: followed by the bare
        // number.
        phone.call(activity, " +79001234567 ");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79001234567", dial.getDataString());

        ShadowBuild.setModel("Kassa m7");
        // The model name comes back upper-cased: "Kassa m7" gives "KASSA M7".
        assertEquals("KASSA M7", phone.getModelName());

        install("ru.sbp.bank", 0);
        assertTrue(phone.isPackageInstalled(activity, "ru.sbp.bank"));
        assertFalse(phone.isPackageInstalled(activity, "ru.sbp.none"));

        sims.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        sims.setSimState(1, TelephonyManager.SIM_STATE_READY);
        // One ready slot is enough: slot 0 is absent and slot 1 is ready, and the SIM still counts
        // as available.
        assertTrue(phone.isSimCardAvaible(activity));

        var store = shadowOf(activity.getContentResolver());
        // The path is relative to the module directory, where the tests run, so the file is a real
        // PNG from the app's resources.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/fiscal.png"));
        phone.shareImgBS64(activity, Base64.encodeToString(png, Base64.DEFAULT), "QR");
        // The stored display name is the given name "QR" with the prefix "SBP_".
        assertEquals("SBP_QR", store.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // does, so the send intent is unwrapped first.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected stream URI is the images collection with id 1, which is the row the shadow
        // resolver gives the first insert.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        install(VIKI, 0);
        // An installed package with no system or stopped flag counts as running.
        assertTrue(phone.isVikiServiceRunning(activity));
        phone.startVikiService(activity);
        assertEquals(VIKI + "/.bindings.VikiService",
                shadowOf(activity).getNextStartedService().getComponent().flattenToShortString());
    }

    @Test
    public void simVikiAndEmptyImageRules() {
        sims.setSimState(0, TelephonyManager.SIM_STATE_READY);
        sims.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(phone.isSimCardAvaible(activity));
        sims.setSimState(0, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        // A slot that needs a PIN does not count as available, even though nothing else is in slot
        // 1.
        assertFalse(phone.isSimCardAvaible(activity));

        assertFalse(phone.isVikiServiceRunning(activity));
        // Each install replaces the earlier entry for the package, so each check sees only the
        // latest flags, and both system and stopped apps are rejected.
        install(VIKI, ApplicationInfo.FLAG_SYSTEM);
        assertFalse(phone.isVikiServiceRunning(activity));
        install(VIKI, ApplicationInfo.FLAG_STOPPED);
        assertFalse(phone.isVikiServiceRunning(activity));

        // An empty base64 string shares nothing, so no activity is started.
        phone.shareImgBS64(activity, "", "QR");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
