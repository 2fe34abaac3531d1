/*
 * Keeps one ongoing notification in step with PlaybackService. On creation it registers its
 * main-looper handler with the running player, if there is one, and shows at once if a play is in
 * progress. After that, 100 shows the notification, 101 and the error ids remove it, and ids such
 * as 109, 110 and 210 change nothing. The title is the set station name, else the player's current
 * title, else the app name; the text is the stream title. The logo is loaded on a worker thread
 * and applied on the main thread.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.premium.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the playing station (name and logo) in a notification. It follows the player through the
 * handler it registers: 100 shows the notification, 101 (or an error id) removes it.
 */
public class PlayerNotification extends Service {

    /**
     * The same id is used for every notify and cancel, so each refresh replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 4100;
    private static final String CHANNEL_ID = "player";

    private static PlayerNotification instance;

    private NotificationManager mNotificationManager;
    private String mStationName;
    private String mLogoUrl;
    private Bitmap mLogo;
    private boolean mShown;

    /**
     * Bound to the main looper, so show, hide and the logo result all run on one thread and need
     * no locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only start, stop and the error ids act; other ids, such as 109, 110 and 210, are
            // ignored, so a new stream title shows only at the next refresh.
            switch (msg.getData().getInt("MSG_ID")) {
                case 100:
                    show();
                    break;
                case 101:
                case 102:
                case 111:
                case 112:
                case 200:
                    hide();
                    break;
            }
        }
    };

    public static PlayerNotification getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; low importance shows the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // If the player service does not exist yet, no handler is registered and this notification
        // never follows the player.
        PlaybackService player = PlaybackService.getInstance();
        if (player != null) {
            player.setHandler(mHandler);
            // setHandler replies with 110, which this handler ignores, so a play already in
            // progress is shown here directly.
            if (player.isPlaying()) show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so this service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        hide();
        // The handler is removed so that the player stops sending to a destroyed service.
        if (PlaybackService.getInstance() != null) PlaybackService.getInstance().unsetHandler(mHandler);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void stopMe() {
        hide();
        // The instance is cleared at once so that getInstance returns null even before onDestroy
        // runs.
        if (instance == this) instance = null;
        stopSelf();
    }

    public void setStationName(String name) {
        mStationName = name;
        // Refreshes only a visible notification; when hidden, the name is used at the next show.
        if (mShown) show();
    }

    /**
     * The logo is fetched off the main thread, then the notification is refreshed.
     */
    public void setStationLogo(final String url) {
        // A null URL or the one already set starts no fetch.
        if (url == null || url.equals(mLogoUrl)) return;
        mLogoUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap logo = null;
                try {
                    // Picasso's get blocks while it downloads, hence the worker thread; any
                    // failure leaves the logo null and the notification shows without one.
                    logo = Picasso.with(getApplicationContext()).load(url).get();
                } catch (Exception e) {
                }
                final Bitmap loaded = logo;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if another logo URL was set while this one was loading.
                        if (!url.equals(mLogoUrl)) return;
                        mLogo = loaded;
                        if (mShown) show();
                    }
                });
            }
        }).start();
    }

    private void show() {
        PlaybackService player = PlaybackService.getInstance();
        String name = mStationName;
        if (name == null && player != null) name = player.getCurrentTitle();
        String text = player != null ? player.getMetaStreamTitle() : null;

        Intent intent = new Intent(this, CountryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name != null ? name : getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (text != null) builder.setContentText(text);
        if (mLogo != null) builder.setLargeIcon(mLogo);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        // Set after notify so that setStationName and the logo result know a refresh is wanted.
        mShown = true;
    }

    private void hide() {
        mShown = false;
        if (mNotificationManager != null) mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
