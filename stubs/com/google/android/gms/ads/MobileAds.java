// Stand-in for the unavailable Google Mobile Ads SDK (play-services-ads): SDK start-up.
// There is nothing to start; the app id is only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("Ads", "initialized for " + appId + " (stand-in, no fill)");
    }
}
