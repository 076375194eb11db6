// Stand-in for the ad SDK's AdSize, which no registry here serves. A size carries nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /**
     * The adaptive banner size for a width in dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
