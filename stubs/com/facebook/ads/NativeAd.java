// Stand-in for Audience Network's com.facebook.ads.NativeAd (the ad service is not rebuilt): it
// loads at once and says so; it has no advertiser behind it, so a view registered for it opens
// nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        // Synchronous here; the real ad calls back after loading over the network.
        listener.onAdLoaded(this);
    }

    public void registerViewForInteraction(View view) {
    }
}
