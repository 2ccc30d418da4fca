/*
 * Application subclass that initialises Audience Network ads and starts the first interstitial
 * load when the process starts. It also holds static app-wide values: the analytics instance set
 * by activities, an ad counter, and the instance returned by getInstance.
 */
package com.selreno.cherishmessenger.ads;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.analytics.FirebaseAnalytics;

/*Application class
 * <p>
 * Initialises the ad networks and loads the first interstitial on start
 */

public class AppController extends MultiDexApplication {
    public static final String TAG = "AppController";

    /*For google analytics*/
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static int adCounter = 1;
    /**
     * @return ApplicationController singleton instance
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("PerAppController", "onCreateStart");
        AudienceNetworkAds.initialize(this);
        InterstitialAdSingleton.getInstance(this).firstInterstitialLoad();
        // Assigned after the ad setup, so getInstance returns null while initialize and
        // firstInterstitialLoad run.
        mInstance = this;
        Log.e("PerAppController", "onCreateEnd");
    }
}
