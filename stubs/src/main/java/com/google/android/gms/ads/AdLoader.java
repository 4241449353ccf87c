/* Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt): each
 * requested native ad arrives later as a plain placeholder ad. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener) {
        this.loadedListener = loadedListener;
    }

    /**
     * Unlike the SDK, which fetches ads over the network, this ignores the request and later
     * delivers count placeholder ads to the listener on the main looper.
     */
    public void loadAds(AdRequest adRequest, int count) {
        for (int i = 0; i < count; i++) {
            StandInAds.post(() -> loadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Test ad")));
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener) {
            this.loadedListener = loadedListener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(loadedListener);
        }
    }
}
