/* Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt). */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
