/*
 * A single instance over a private SharedPreferences file maps string keys to string values.
 * getInstance builds it on the application context and rebuilds it when that context changes. A
 * null key reads as null and is ignored on write.
 */
package com.sellenor.afriquelive.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A persistent key to string store, such as an article image by title.
 */
public class Cache {

    private static Cache sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private Cache(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("afriquelive_cache", Context.MODE_PRIVATE);
    }

    public static synchronized Cache getInstance(Context context) {
        // Falls back to the given context when it has no application context, so the singleton
        // doesn't hold an Activity when one is available.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context than the stored one replaces the instance.
        if (sInstance == null || sInstance.mContext != app) sInstance = new Cache(app);
        return sInstance;
    }

    public String getString(String key) {
        return key == null ? null : mPrefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background. A null value removes
        // the key.
        if (key != null) mPrefs.edit().putString(key, value).apply();
    }
}
