/*
 * Meant to be driven as start, stop, start and so on, then destroy; the requested flag limits ad
 * requests to the first start.
 */
package com.selreno.cherishmessenger.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/* AdMob banner of a screen
 * <p>
 * Loaded once and resumed with the screen, paused with it and destroyed with it
 */

public class GoogleAds {
    private final AdView adView;
    private boolean requested;

    public GoogleAds(Activity activity, AdView adView) {
        MobileAds.initialize(activity);
        this.adView = adView;
    }

    public void startAdsCall() {
        // Later starts only resume the banner, keeping the ad already loaded rather than
        // requesting it again.
        if (!requested) {
            adView.loadAd(new AdRequest.Builder().build());
            requested = true;
        }
        adView.resume();
    }

    public void stopAdsCall() {
        adView.pause();
    }

    public void destroyAds() {
        adView.destroy();
    }
}
