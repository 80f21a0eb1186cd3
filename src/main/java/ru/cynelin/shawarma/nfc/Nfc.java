/*
 * Wraps three NFC helpers: checking for the device feature, reading whether the default adapter is
 * on, and opening the system NFC settings screen.
 */
package ru.cynelin.shawarma.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

public class Nfc {
    public boolean hasNfc(Context context){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }
    public boolean isEnabled(Context context){
        return NfcAdapter.getDefaultAdapter(context).isEnabled();
    }
    /**
     * The intent carries no new-task flag, so the context passed in should be an Activity.
     */
    public void setUp(Context context){
        context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
}
