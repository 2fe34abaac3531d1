package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sellenor.afriquelive.models.MyFeedDao;

/**
 * Removes the old feeds of the code given as the "code" extra (all codes when it is null),
 * keeping the newest ones of each category, then stops.
 */
public class PurgeService extends Service {

    private static final String TAG = PurgeService.class.getSimpleName();

    // Feeds kept per category
    private static final int KEEP = 100;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String code = intent != null ? intent.getStringExtra("code") : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int n = new MyFeedDao(getApplicationContext()).purge(code, KEEP);
                    Log.d(TAG, "purged " + n + " feeds of " + code);
                } catch (RuntimeException e) {
                    Log.w(TAG, "purge failed: " + e);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
