// Stand-in for the Google Mobile Ads SDK (no ad network here): initialize has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        // No ad network: nothing to initialize.
    }
}
