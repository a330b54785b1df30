package com.zallalin.aplication.template.ads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;

/**
 * The app's ads: one interstitial, shown after actions and on leaving a screen, and the share
 * screen's native ads. Placement ids come from settings.xml. One instance follows the current
 * activity.
 */
public class AdManager implements InterstitialAdListener
{
    public static final String TYPE_ACTION = "action";

    /**
     * One instance; every getInstance call replaces its context, so finishing and native ads use
     * the latest caller's.
     */
    private static AdManager instance;

    private Context context;
    private InterstitialAd interstitialAd;
    /** Set while the exit ad shows: the activity finishes when it closes. */
    private boolean exitPending;
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();

    public interface NativeAdCallback
    {
        void onNativeAdsLoaded ();
    }

    public static AdManager getInstance (Context context)
    {
        if (instance == null)
        {
            instance = new AdManager();
        }
        // context must be an Activity for showExitAd and onInterstitialDismissed to finish it.
        instance.context = context;
        return instance;
    }

    private InterstitialAd getInterstitialAd ()
    {
        if (interstitialAd == null)
        {
            // Built once, with the application context, and loaded on first use, so the first call
            // may find no ad loaded yet.
            interstitialAd = new InterstitialAd(context.getApplicationContext(),
                    FacePartCache.getInstance().getValue("interstitialAdId"));
            interstitialAd.setAdListener(this);
            interstitialAd.loadAd();
        }
        return interstitialAd;
    }

    public void showActionAd (String type)
    {
        if (getInterstitialAd().isAdLoaded())
        {
            interstitialAd.show();
        }
    }

    /**
     * Shows the interstitial and finishes the activity when it closes, or at once when none is
     * loaded.
     */
    public void showExitAd ()
    {
        if (getInterstitialAd().isAdLoaded())
        {
            // Set before showing, so the close finishes the activity.
            exitPending = true;
            interstitialAd.show();
        }
        else
        {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onAdLoaded (Ad ad)
    {
    }

    @Override
    public void onInterstitialDismissed (Ad ad)
    {
        // An action ad closes without finishing anything.
        if (exitPending)
        {
            exitPending = false;
            ((Activity) context).finish();
        }
        // Loads the next ad for the next show.
        interstitialAd.loadAd();
    }

    /**
     * Loads count native ads and calls back once all of them have loaded.
     */
    public void loadNativeAds (final int count, final NativeAdCallback callback)
    {
        // A new list per call; nativeAds is replaced and the callback runs only once all count ads
        // have loaded, and never when count is 0.
        final ArrayList<NativeAd> loaded = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            NativeAd nativeAd = new NativeAd(context, FacePartCache.getInstance().getValue("nativeAdId"));
            nativeAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded (Ad ad)
                {
                    loaded.add((NativeAd) ad);
                    if (loaded.size() == count)
                    {
                        nativeAds = loaded;
                        callback.onNativeAdsLoaded();
                    }
                }
            });
            nativeAd.loadAd();
        }
    }

    public ArrayList<NativeAd> getNativeAds ()
    {
        return nativeAds;
    }
}
