// Stand-in for Firebase Analytics (not served here): no analytics server is reached, so events
// are written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String SCREEN_NAME = "screen_name";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // The context is ignored; Firebase also hands out one shared instance but sets it up from
        // that context.
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event " + name + " " + params);
    }
}
