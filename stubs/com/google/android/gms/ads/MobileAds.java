// Stand-in for the ad SDK's MobileAds, which no registry here serves. It starts nothing and shows
// no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
