// Stand-in for the unavailable Google Mobile Ads SDK (play-services-ads): the ad event callbacks.
// With the stand-in every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
