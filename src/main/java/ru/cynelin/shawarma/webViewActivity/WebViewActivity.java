/*
 * Shows a full-screen WebView that loads a URL passed to the activity, with back, forward, reload
 * and close buttons. WebViewClientImpl broadcasts redirect events, and the registered receiver
 * turns them into updates of the title, URL text and button states. Every way out goes through
 * exit, which hands the WebView cookies back to the caller as the activity result.
 */
package ru.cynelin.shawarma.webViewActivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import ru.cynelin.shawarma.R;
import ru.cynelin.shawarma.webApi.WebApi;
import ru.cynelin.shawarma.webViewClientImpl.WebViewClientImpl;

public class WebViewActivity extends Activity {
    private final String TAG = "[WebViewActivity]";

    private WebView webView = null;
    private ImageButton goForwardButton;
    private ImageButton goBackButton;
    private ImageButton reloadButton;

    private TextView pageTitle;
    private TextView urlView;
    /**
     * Its redirect flag also decides whether onReloadClick reloads.
     */
    private WebViewClientImpl webViewClient = null;

    /**
     * Refreshes the toolbar each time WebViewClientImpl broadcasts on IS_REDIRECTED_FILTER; a
     * missing extra counts as not redirected.
     */
    BroadcastReceiver mIsRedirectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRedirected = intent.getBooleanExtra("isRedirected", false);
            Log.d(TAG, "onReceive isRedirected: " + isRedirected);

            // The title changes only for redirected events, while the URL text always follows the
            // WebView.
            if(isRedirected) pageTitle.setText(webView.getTitle());
            urlView.setText(webView.getUrl());

            reloadButton.setEnabled(isRedirected);

            goBackButton.setEnabled(webView.canGoBack());
            // Icons follow the enabled state just set, so a disabled button also looks disabled.
            goBackButton.setImageResource(goBackButton.isEnabled()
                    ? R.drawable.go_back_enable
                    : R.drawable.go_back_disable);

            goForwardButton.setEnabled(webView.canGoForward());
            goForwardButton.setImageResource(goForwardButton.isEnabled()
                    ? R.drawable.go_forward_enable
                    : R.drawable.go_forward_disable);
        }
    };

    /**
     * Cookies are read at close time, so the result carries whatever the pages set during the
     * session; the caller receives them under the key cookies with RESULT_OK.
     */
    private void exit() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cookies", new WebApi().getCookies());
        setResult(RESULT_OK, returnIntent);

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The title feature and fullscreen flags are set before setContentView, since Android
        // rejects requestWindowFeature after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        webView = (WebView) findViewById(R.id.webview);
        goForwardButton = (ImageButton) findViewById(R.id.go_forward);
        goForwardButton.setVisibility(View.VISIBLE);

        goBackButton = (ImageButton) findViewById(R.id.go_back);
        goBackButton.setVisibility(View.VISIBLE);

        reloadButton = (ImageButton) findViewById(R.id.reload);
        reloadButton.setVisibility(View.VISIBLE);

        pageTitle = (TextView) findViewById(R.id.page_title);
        urlView = (TextView) findViewById(R.id.url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Database storage for pages is placed under the app's private databases directory, built
        // from the package name.
        final String dbPath = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
        webSettings.setDatabasePath(dbPath);

        webViewClient = new WebViewClientImpl(this);

        // From Android O the overload with an export flag is used; older versions take the
        // two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mIsRedirectedReceiver, new IntentFilter(WebViewClientImpl.IS_REDIRECTED_FILTER),Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mIsRedirectedReceiver, new IntentFilter(WebViewClientImpl.IS_REDIRECTED_FILTER));
        }

        webView.setWebViewClient(webViewClient);
        // Pages see the fixed user-agent string start_android in place of the WebView default.
        webView.getSettings().setUserAgentString("start_android");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The URL arrives as UTF-8 bytes under the extra url and is decoded before loading;
            // the URL text shows it before any redirect broadcast.
            byte[] urlBytes = extras.getByteArray("url");
            String certUrl = new String(urlBytes, StandardCharsets.UTF_8);
            Log.d(TAG, "loading url: "+certUrl+" ...");
            urlView.setText(certUrl);
            webView.loadUrl(certUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mIsRedirectedReceiver, new IntentFilter(WebViewClientImpl.IS_REDIRECTED_FILTER), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mIsRedirectedReceiver, new IntentFilter(WebViewClientImpl.IS_REDIRECTED_FILTER));
        }
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy");
        // Stops redirect broadcasts before the views go away.
        unregisterReceiver(mIsRedirectedReceiver);
        super.onDestroy();
    }


    /**
     * Back key goes to the previous page; otherwise the activity is closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        // Back with history steps back in the WebView; any other key event, including back on the
        // first page, closes the activity with the cookie result and then passes to default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            Log.d(TAG, "goBack");
            webView.goBack();
            return true;
        } else {
            Log.d(TAG, "finish activity");
            exit();
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Close button
     */
    public void onCloseButtonClick(View view){
        Log.d(TAG, "onCloseButtonClick\nFinish "+TAG);
        exit();
    }

    /**
     * Go back, or close the activity when there is no history
     */
    public void onBackButtonClick(View view){
        Log.d(TAG, "onCloseButtonClick");
        // Mirrors the Back key: with no history left the button closes the activity.
        if(webView.canGoBack()) {
            Log.d(TAG, "goBack");
            webView.goBack();
        } else {
            exit();
        }
    }

    /**
     * Go forward
     */
    public void onGoForwardClick(View view){
        Log.d(TAG, "onCloseButtonClick");
        // Does nothing when there is no forward history.
        if (webView.canGoForward()) {
            Log.d(TAG, "goForward");
            webView.goForward();
        }
    }

    /**
     * Reload current page
     */
    public void onReloadClick(View view){
        Log.d(TAG, "onReloadClick");
        // Reloads only after WebViewClientImpl has reported a redirect, matching when the reload
        // button is enabled.
        if(webViewClient != null && webViewClient.getIsRedirected()) {
            Log.d(TAG, "reload");
            webView.reload();
        }
    }
}
