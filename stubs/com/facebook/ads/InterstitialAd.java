// Stand-in for Audience Network's com.facebook.ads.InterstitialAd (the ad service is not rebuilt):
// it loads at once and says so; shown, it shows nothing, reports itself closed and must be loaded
// again.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        loaded = true;
        // Synchronous here, unlike the real ad's later callback after a network load.
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        listener.onInterstitialDismissed(this);
        return true;
    }
}
