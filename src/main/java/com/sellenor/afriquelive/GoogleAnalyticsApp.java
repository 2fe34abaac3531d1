/*
 * Keeps one analytics tracker per TrackerName, created from the package name on first request and
 * cached in a map. The method is synchronized so callers on different threads share one tracker.
 */
package com.sellenor.afriquelive;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: holds one analytics tracker per kind.
 */
public class GoogleAnalyticsApp extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        Tracker t = mTrackers.get(trackerId);
        if (t == null) {
            // Created lazily, only when the first caller asks for this kind.
            t = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
            mTrackers.put(trackerId, t);
        }
        return t;
    }
}
