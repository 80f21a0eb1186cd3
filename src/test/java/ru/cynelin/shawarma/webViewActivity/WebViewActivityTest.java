/*
 * Checks WebViewActivity, which loads the URL it is given as UTF-8 bytes and updates the title,
 * the address and the navigation buttons as pages finish. It keeps vendor hosts inside the WebView
 * and sends other links to the system. It closes with RESULT_OK and the cookies as a string extra.
 * Robolectric's WebView shadow stands in for the engine, so the tests push history entries and
 * call the activity's WebViewClient themselves, idling the main looper so posted updates run.
 */
package ru.cynelin.shawarma.webViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import ru.cynelin.shawarma.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The start page; NEXT is on a subdomain of the same host, which the activity keeps inside.
     */
    private static final String PAGE = "https://vendor.example/cert";
    private static final String NEXT = "https://id.vendor.example/next";

    private WebViewActivity activity;
    private WebView web;

    private void start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // The URL is passed as bytes, not as a String extra, and null adds no extra at all.
        if (url != null) intent.putExtra("url", url.getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.webview);
    }

    /** What the WebView engine does: the page enters the history (when new) and finishes. */
    private void pageFinished(String newPage) {
        // onPageFinished receives whatever web.getUrl() reports after the push.
        if (newPage != null) shadowOf(web).pushEntryToHistory(newPage);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine asks the client about a link the way it does since API 24. */
    private boolean link(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private ImageButton button(int id) {
        return activity.findViewById(id);
    }

    private int icon(int id) {
        // The resource id the button's drawable was loaded from, for example
        // R.drawable.go_back_enable.
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    private String closedWithCookies() {
        // Closing finishes the activity with RESULT_OK, and the cookies travel in the "cookies"
        // extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("cookies");
    }

    @Test
    public void showsPageThenCloseReturnsCookies() {
        // A cookie set before start comes back when the page is closed.
        CookieManager.getInstance().setCookie("https://account.example/", "session=42");
        start(PAGE);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(PAGE, ((TextView) activity.findViewById(R.id.url)).getText().toString());

        pageFinished(PAGE);
        pageFinished(NEXT);
        // After a page finishes, the title view shows the WebView's title.
        assertEquals(web.getTitle(), ((TextView) activity.findViewById(R.id.page_title)).getText().toString());
        assertTrue(button(R.id.reload).isEnabled());
        // With two pages in history, back is enabled with its enabled icon and forward is
        // disabled.
        assertTrue(button(R.id.go_back).isEnabled());
        assertEquals(R.drawable.go_back_enable, icon(R.id.go_back));
        assertFalse(button(R.id.go_forward).isEnabled());
        assertEquals(R.drawable.go_forward_disable, icon(R.id.go_forward));

        activity.findViewById(R.id.close).performClick();
        assertEquals("session=42", closedWithCookies());
    }

    @Test
    public void otherHostsGoToTheSystemVendorHostsStayInside() {
        start(PAGE);
        // While a page is loading, reload is disabled.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button(R.id.reload).isEnabled());

        // Returning false leaves a link in the WebView: a subdomain and an upper-case host both
        // stay inside and start no activity.
        assertFalse(link(NEXT));
        assertFalse(link("https://VENDOR.example/a"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The host begins with the vendor's name but ends in another domain, so it does not count
        // as a vendor host.
        String other = "https://vendor.example.other.test/pay";
        // true means the WebView does not load the link; an ACTION_VIEW intent for the same URI is
        // started instead, and reload is enabled again.
        assertTrue(link(other));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(other), view.getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(R.id.reload).isEnabled());

        // a scheme that no installed app handles stays on the page instead of crashing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(link("bankapp://pay/1"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        start(PAGE);
        pageFinished(PAGE);
        pageFinished(NEXT);
        // With a page to go back to, the back key navigates back instead of finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(PAGE, web.getUrl());
        // null acts out the engine finishing the back navigation without adding a history entry.
        pageFinished(null);
        // At the first entry, back is disabled and forward, to NEXT, is enabled.
        assertFalse(button(R.id.go_back).isEnabled());
        assertEquals(R.drawable.go_back_disable, icon(R.id.go_back));
        assertTrue(button(R.id.go_forward).isEnabled());
        assertEquals(R.drawable.go_forward_enable, icon(R.id.go_forward));

        // At the first entry the go_back button closes the page, and with no cookies set here the
        // string is empty.
        button(R.id.go_back).performClick();
        assertEquals("", closedWithCookies());
    }

    @Test
    public void withoutExtrasNothingLoadsAndBackKeyCloses() {
        start(null);
        // Without the extra nothing is loaded, and the back key closes with an empty cookie
        // string.
        assertNull(shadowOf(web).getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", closedWithCookies());
    }
}
