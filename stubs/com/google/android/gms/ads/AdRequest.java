// Stand-in for the unavailable Google Mobile Ads SDK (play-services-ads): an ad request.
// No ad server is reachable here, so every load made with a request ends in "no fill".
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {

        // Test devices only matter to the real ad server; nothing is served here.
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
