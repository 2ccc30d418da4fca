/*
 * A single lazily built instance wraps the Firebase Analytics handle; callers get it through
 * getInstance and then log one screen-view event per screen shown.
 */
package com.selreno.cherishmessenger.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/* Reports screen views to Firebase Analytics */

public class AnalyticSingletonClass {
    private static AnalyticSingletonClass instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private AnalyticSingletonClass(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized AnalyticSingletonClass getInstance(Context context) {
        // The application context is kept, so the singleton never holds an activity, and later
        // calls ignore the context they pass.
        if (instance == null) instance = new AnalyticSingletonClass(context.getApplicationContext());
        return instance;
    }

    public void sendScreenAnalytics(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
