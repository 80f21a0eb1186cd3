/*
 * Groups device helpers: opening the dialer, reporting the model name, checking for an installed
 * package or a ready SIM, sharing a Base64-encoded image, and checking for and starting a service
 * in a companion package. The methods do not depend on each other and share only the log tag. To
 * share, the Base64 text is decoded to a bitmap, getImgUri saves it to the media store, and the
 * resulting URI goes to a chooser.
 */
package ru.cynelin.shawarma.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class Phone {
    private final static String TAG = "[PHONE]";
    /**
     * ACTION_DIAL only opens the dialer with the trimmed number filled in; the user still has to
     * place the call.
     */
    public void call(Context context, String phoneNumber){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber.trim()));
        context.startActivity(intent);
    }
    public String getModelName(){
        return Build.MODEL.toUpperCase();
    }
    /**
     * A package counts as installed when the lookup does not throw NameNotFoundException; that
     * exception returns false.
     */
    public boolean isPackageInstalled(Context context, String packagename){
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }
    public boolean isSimCardAvaible(Context context){
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // Strictly above API 26, slots 0 and 1 are both queried and either one being ready is
            // enough; older versions read the single default SIM state. Any exception gives false.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
                int simStateOne = telephonyManager.getSimState(0);
                int simStateTwo = telephonyManager.getSimState(1);

                Log.e(TAG, String.valueOf(simStateOne));
                Log.e(TAG, String.valueOf(simStateTwo));

                return simStateOne == TelephonyManager.SIM_STATE_READY || simStateTwo == TelephonyManager.SIM_STATE_READY;
            }
            else {
                int simState = telephonyManager.getSimState();

                Log.e(TAG, String.valueOf(simState));

                return simState == TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
    /**
     * Saves the bitmap to the shared image collection with the title SBP_QR and turns the returned
     * location string into a URI for the share intent.
     */
    private Uri getImgUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "SBP_QR", null);
        return Uri.parse(path);
    }
    public void shareImgBS64(Context context, String imgBS64, String title){
        // An empty string shares nothing and opens no chooser.
        if (!imgBS64.isEmpty()) {
            byte[] decodedString = Base64.decode(imgBS64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_STREAM, getImgUri(context, decodedByte));
            shareIntent.setType("image/jpeg");
            context.startActivity(Intent.createChooser(shareIntent, null));
        }
    }
    private static boolean isSystem(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    private static boolean isStopped(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }
    /**
     * The answer comes from the installed-application list: true when the companion package is
     * installed, is not a system app and does not have the stopped flag, which Android sets until
     * the app first runs and again after a force-stop.
     */
    public boolean isVikiServiceRunning(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if(isSystem(packageInfo) || isStopped(packageInfo)) {
                continue;
            }
            final String packageName = packageInfo.packageName;
            if (packageName.equals("ru.cynelin.vikidriver")) {
                return true; //true if my service running
            }
        }
        return false;
    }
    public void startVikiService(Context context){
        Log.d(TAG, "startVikiService");
        String serviceName = "ru.cynelin.vikidriver.bindings.VikiService";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("ru.cynelin.vikidriver",serviceName));
        // Below API 26 nothing is started; on 26 and later the explicit component is started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }
    }
}
