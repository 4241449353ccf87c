/* Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt): every load
 * succeeds, and show() reports the close later, to the listener set by then. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        StandInAds.post(() -> loaded = true);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        StandInAds.post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
