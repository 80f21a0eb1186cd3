/*
 * Reads the WebView cookie store for one fixed site and returns its cookies as a single string.
 */
package ru.cynelin.shawarma.webApi;

import android.util.Log;
import android.webkit.CookieManager;

public class WebApi {

    private static final String TAG = "[WebApi]";

    public String getCookies(){
        String cookies = CookieManager.getInstance().getCookie("https://account.example/");
        Log.d(TAG, "All the cookies in a string received");
        // No cookies yields an empty string, never null.
        cookies = (cookies == null) ? "" : cookies;
        return cookies;
    }
}
