/*
 * Drives a WebView so pages on vendor.example and its subdomains load in place, while any other
 * link goes to the system as an ACTION_VIEW intent. A shared redirect flag is false at each page
 * start and true at each finish or hand-off. onLoadResource shows one progress dialog while the
 * flag is false, and onPageFinished dismisses it. Every change of the flag is broadcast to
 * listeners.
 */
package ru.cynelin.shawarma.webViewClientImpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebViewClientImpl extends WebViewClient {

    private final String TAG = "[WebViewActivity]";

    public static final String IS_REDIRECTED_FILTER = "is_redirected_filter";

    private boolean isRedirected = false;
    private Activity activity;

    /**
     * Created on the first resource of a load and set back to null on finish, so one load shows at
     * most one dialog.
     */
    ProgressDialog progressDialog;

    public WebViewClientImpl(Activity activity) {
        this.activity = activity;
    }

    public boolean getIsRedirected() {
        return isRedirected;
    }

    /**
     * Each call broadcasts the flag with the action IS_REDIRECTED_FILTER and the boolean
     * extra "isRedirected". Listeners see false at every page start and true at every finish or
     * hand-off.
     */
    private void setIsRedirected(boolean isRedirected) {
        Log.d(TAG, "setIsRedirected: " + isRedirected);
        this.isRedirected = isRedirected;

        Intent intent = new Intent(IS_REDIRECTED_FILTER);
        intent.putExtra("isRedirected", this.isRedirected);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted");
        super.onPageStarted(view, url, favicon);
        setIsRedirected(false);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d(TAG, "onLoadResource");
        if (!getIsRedirected()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(view.getContext());
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "onPageFinished");
        try {
            //Set the variable indicating that the screen is redirect done
            setIsRedirected(true);
            // The flag is set before dismiss so that it still flips when no dialog was shown; in
            // that case dismiss on null throws and the catch absorbs it.
            progressDialog.dismiss();
            progressDialog = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading");

        // Returning false lets the WebView load the page itself, and the flag change and the
        // hand-off are skipped.
        if (isVendorHost(url)) return false;

        setIsRedirected(true);

        // otherwise allow the OS to handle it
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "shouldOverrideUrlLoading: no app for " + url);
        }
        // True even when no app took the intent, so the WebView stays on the current page.
        return true;
    }

    private static boolean isVendorHost(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        // Locale.ROOT keeps the lowercasing the same on every device locale. The leading dot in
        // the suffix keeps a host such as xvendor.example out, while Shop.Vendor.Example matches.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("vendor.example") || host.endsWith(".vendor.example");
    }
}
