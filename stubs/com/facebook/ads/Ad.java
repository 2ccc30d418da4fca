// Stand-in for Audience Network's Ad (com.facebook.ads): an ad unit, as passed to listeners.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
