// Stand-in for the unavailable Google Mobile Ads SDK (play-services-ads): the banner view.
// A load ends as with no fill, so the banner stays empty and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner: no fill (error " + AdRequest.ERROR_CODE_NO_FILL + ")");
    }

    // No ad is shown, so there is no refresh to pause, resume or release.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
