// Stand-in for Audience Network's InterstitialAd (com.facebook.ads). No ad server can be reached
// here, so a load always ends in onError (network error when offline, else no fill) and no ad is
// ever held or shown.
package com.facebook.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    // The result is reported later on the main thread, as a request to a server would be.
    public void loadAd() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        AdError error = info != null && info.isConnected() ? AdError.NO_FILL : AdError.NETWORK_ERROR;
        handler.post(() -> {
            if (!destroyed && listener != null) listener.onError(this, error);
        });
    }

    public boolean isAdLoaded() {
        // Always false, so show() never displays anything; in Audience Network this turns true
        // once a load has succeeded and onAdLoaded has been called.
        return false;
    }

    // Shows nothing without a loaded ad, and reports whether it showed one.
    public boolean show() {
        return isAdLoaded();
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
