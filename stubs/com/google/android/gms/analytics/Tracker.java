// Stand-in for the unavailable Google Analytics implementation (play-services-analytics-impl).
// A tracker keeps every hit it is sent in memory and logs it; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    static final String TAG = "Analytics";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;
    private boolean mAutoActivityTracking;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    // Each hit carries the tracking id and the current screen name, as in the real tracker.
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }

    synchronized void activityStarted(String screenName) {
        if (mAutoActivityTracking) {
            Map<String, String> hit = new HitBuilders.AppViewBuilder().build();
            hit.put("&cd", screenName);
            send(hit);
        }
    }
}
