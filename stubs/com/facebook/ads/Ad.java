// Stand-in for Audience Network's com.facebook.ads.Ad (the ad service is not rebuilt): an ad that
// can be loaded.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
