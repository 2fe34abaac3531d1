package com.sellenor.afriquelive.uiutils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets through one click per interval, so a double tap acts once.
 */
public abstract class OnDebouncedClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000;

    private long mLastClick = -MIN_INTERVAL_MS;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClick < MIN_INTERVAL_MS) {
            return;
        }
        mLastClick = now;
        onDebouncedClick(v);
    }
}
