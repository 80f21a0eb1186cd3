/*
 * Sends analytics events to Firebase Analytics for app milestones such as receiving a phone
 * number, demo mode, onboarding steps, printer connection and feedback actions. Each public method
 * logs its own name to logcat and returns early when the Context is null. Otherwise it gets the
 * FirebaseAnalytics instance for that context, fills a new Bundle and logs one event. Most methods
 * use a hardcoded event name with a single boolean parameter set to true. The page-opened and
 * printer methods take the event name from the caller, and the feedback-form method sends two
 * caller strings. The class holds no state beyond its log tag, so its methods can be called in any
 * order.
 */
package ru.cynelin.shawarma.googleAnalitics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleAnalitics {

    /**
     * Prefix for every logcat line this class writes; it is per instance but never changes.
     */
    private final String TAG = "[GoogleAnalitics]";

    /**
     * No setup is needed because each method takes its Context per call, so one instance can be
     * reused for every event.
     */
    public GoogleAnalitics() {
    }

    public void sendMsPosUserPhoneRecieved(Context cx) {
        Log.i(TAG, "sendMsPosUserPhoneRecieved");
        // Without a Context, Firebase cannot be reached, so the event is dropped after a log line
        // and the caller gets no sign that nothing was sent.
        if (cx == null) {
            Log.i(TAG, "sendMsPosUserPhoneRecieved no context");
            return;
        }
        // Fetched on each call rather than kept in a field, so the class never holds on to a
        // Context.
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        // The flag is always true here, so it only marks presence; only the event name tells this
        // event apart from the one sent by sendUserPhoneRecieved.
        bundle.putBoolean("recieved", true);
        mFirebaseAnalitics.logEvent("app_mspos_mobile_number_recieved", bundle);
    }

    public void sendUserPhoneRecieved(Context cx) {
        Log.i(TAG, "sendUserPhoneRecieved");
        if (cx == null) {
            Log.i(TAG, "sendUserPhoneRecieved no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("recieved", true);
        mFirebaseAnalitics.logEvent("app_mobile_number_recieved", bundle);
    }

    public void sendAppDemoStartEvent(Context cx) {
        Log.i(TAG, "sendAppDemoStartEvent");
        if (cx == null) {
            Log.i(TAG, "sendAppDemoStartEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("opened", true);
        mFirebaseAnalitics.logEvent("app_demo_mode", bundle);
    }

    public void sendAppOnboardingModeStartEvent(Context cx) {
        Log.i(TAG, "sendAppOnboardingModeStartEvent");
        if (cx == null) {
            Log.i(TAG, "sendAppOnboardingModeStartEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("started", true);
        mFirebaseAnalitics.logEvent("app_onboarding_mode_start", bundle);
    }

    public void sendAppOnboardingSkipEvent(Context cx) {
        Log.i(TAG, "sendAppOnboardingSkipEvent");
        if (cx == null) {
            Log.i(TAG, "sendAppOnboardingSkipEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("skipped", true);
        mFirebaseAnalitics.logEvent("app_onboarding_mode_skipped", bundle);
    }

    public void sendAppOnboardingModeFinishedEvent(Context cx) {
        Log.i(TAG, "sendAppOnboardingModeFinishedEvent");
        if (cx == null) {
            Log.i(TAG, "sendAppOnboardingModeFinishedEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("finished", true);
        mFirebaseAnalitics.logEvent("app_onboarding_mode_finished", bundle);
    }

    /**
     * The caller supplies the event name, so this one method can log a separate event for each
     * onboarding page. The name is logged before the null check, so it still appears in logcat
     * when nothing is sent.
     */
    public void sendAppOnboardingModePageOpenedEvent(Context cx, String eventName) {
        Log.i(TAG, "sendAppOnboardingModePageOpenedEvent eventName: " + eventName);
        if (cx == null) {
            Log.i(TAG, "sendAppOnboardingModePageOpenedEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("opened", true);
        mFirebaseAnalitics.logEvent(eventName, bundle);
    }

    /**
     * Follows the same caller-named pattern, with a connected flag instead of opened.
     */
    public void sendAppPrinterConnectedEvent(Context cx, String eventName) {
        Log.i(TAG, "sendAppPrinterConnectedEvent eventName: " + eventName);
        if (cx == null) {
            Log.i(TAG, "sendAppPrinterConnectedEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        bundle.putBoolean("connected", true);
        mFirebaseAnalitics.logEvent(eventName, bundle);
    }

    public void sendUsersFeedbackFormEvent(Context cx, String source, String status) {
        Log.i(TAG, "sendUsersFeedbackFormEvent source: " + source + " status: " + status);
        if (cx == null) {
            Log.i(TAG, "sendUsersFeedbackFormEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        // Both caller strings go into the event unchanged, so reports can split one event name by
        // where the form came from and how it ended.
        bundle.putString("source", source);
        bundle.putString("status", status);
        mFirebaseAnalitics.logEvent("app_users_feedback_form", bundle);
    }

    public void sendUsersFeedbackCallEvent(Context cx) {
        Log.i(TAG, "sendUsersFeedbackCallEvent");
        if (cx == null) {
            Log.i(TAG, "sendUsersFeedbackCallEvent no context");
            return;
        }
        FirebaseAnalytics mFirebaseAnalitics = FirebaseAnalytics.getInstance(cx);
        Bundle bundle = new Bundle();
        // Uses the same opened flag as the demo and page events; only the event name separates
        // them.
        bundle.putBoolean("opened", true);
        mFirebaseAnalitics.logEvent("app_users_feedback_call", bundle);
    }
}
