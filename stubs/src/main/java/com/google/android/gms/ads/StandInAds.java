/* Stand-in for the Google Mobile Ads SDK: delivers every ad event later on the main looper, as a real
 * load or a user's close completes later. No network. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class StandInAds {
    public static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
