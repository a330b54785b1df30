// Stand-in for Audience Network's com.facebook.ads.InterstitialAdListener: also told when a shown
// interstitial is closed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDismissed(Ad ad);
}
