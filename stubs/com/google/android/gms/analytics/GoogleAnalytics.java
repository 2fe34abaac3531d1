// Stand-in for the unavailable Google Analytics implementation (play-services-analytics-impl).
// Trackers keep their hits in memory and log them; nothing leaves the device.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final List<Tracker> mTrackers = new ArrayList<Tracker>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    // Trackers with auto activity tracking send a screen view for each started activity.
    public synchronized void reportActivityStart(Activity activity) {
        Log.i(Tracker.TAG, "activity start " + activity.getClass().getName());
        for (Tracker tracker : mTrackers) {
            tracker.activityStarted(activity.getClass().getName());
        }
    }

    public void reportActivityStop(Activity activity) {
        Log.i(Tracker.TAG, "activity stop " + activity.getClass().getName());
    }
}
