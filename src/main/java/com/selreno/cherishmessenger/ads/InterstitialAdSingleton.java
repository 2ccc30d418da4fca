/*
 * Holds one Audience Network interstitial for the process. firstInterstitialLoad creates the ad,
 * attaches a listener and requests it, showInterstitial shows it or asks again, and the listener
 * reloads after each dismissal. The loading flag is set by load and cleared by onAdLoaded or
 * onError, which keeps a second request from starting while one is pending.
 */
package com.selreno.cherishmessenger.ads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/* The app's one Audience Network interstitial
 * <p>
 * Loaded at start, shown when ready, loaded again once it is dismissed or has failed
 */

public class InterstitialAdSingleton {
    private static final String TAG = "InterstitialAd";
    static final String PLACEMENT_ID = "interstitial_placement";

    private static InterstitialAdSingleton instance;
    private final Context context;
    private InterstitialAd interstitialAd;
    /**
     * True from load until the listener reports the ad loaded or an error.
     */
    private boolean loading;

    private InterstitialAdSingleton(Context context) {
        this.context = context;
    }

    public static synchronized InterstitialAdSingleton getInstance(Context context) {
        if (instance == null) instance = new InterstitialAdSingleton(context.getApplicationContext());
        return instance;
    }

    public void firstInterstitialLoad() {
        // Destroying the previous ad first keeps two ads and their listeners from living at once.
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = new InterstitialAd(context, PLACEMENT_ID);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.d(TAG, "displayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Requests the next ad right away, so a later show call finds one ready.
                load();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Clearing the flag lets the next showInterstitial issue a fresh request.
                loading = false;
                Log.e(TAG, ad.getPlacementId() + ": " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loading = false;
                Log.d(TAG, "loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        load();
    }

    // Shows the ad when one is ready; otherwise asks for one unless a request is on its way.
    public void showInterstitial() {
        Log.d(TAG, "show requested");
        if (interstitialAd == null) {
            // When nothing was loaded yet, this call only starts loading; the ad shows on a later
            // call.
            firstInterstitialLoad();
        } else if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else if (!loading) {
            load();
        }
    }

    private void load() {
        loading = true;
        interstitialAd.loadAd();
    }
}
