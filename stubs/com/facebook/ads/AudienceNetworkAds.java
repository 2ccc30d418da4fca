// Stand-in for Audience Network's AudienceNetworkAds (com.facebook.ads). The real SDK loads its
// engine from a DEX file at run time, which the JVM host cannot do; no ad server is reachable here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    // Nothing to set up: the stand-in has no engine to load.
    public static void initialize(Context context) {}
}
