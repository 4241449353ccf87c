/* Stand-in for the Google Mobile Ads SDK (not served here; an ad service is not rebuilt): a banner
 * that shows a plain placeholder text once loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
        StandInAds.post(() -> setText("Test banner"));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
