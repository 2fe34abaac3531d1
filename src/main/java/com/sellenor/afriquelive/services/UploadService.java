/*
 * Queues media uploads on a single worker thread, so uploads run one after another in call order.
 * Each task uploads the file, then posts the message with the media fields, using the email and
 * nickname from the settings, and finally tells the caller's handler that the room should reload.
 * When the upload returns no URL, nothing is posted and the caller gets no message. The instance
 * is reached through getUploadService, which is null outside the service's lifetime.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the media attached to a message to the back end, then posts the message with it. Uploads
 * run one at a time on a worker thread.
 */
public class UploadService extends Service {

    private static final String TAG = UploadService.class.getSimpleName();

    private static UploadService instance;

    /**
     * A single thread keeps the uploads strictly serial, one task at a time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static UploadService getUploadService() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued finish but accepts no new ones.
        mExecutor.shutdown();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Uploads the file, posts the message on the topic of the code with the stored email and
     * nickname, then sends replyTo (if any) 1000 with PAYLOAD {"ROOM": topic} so the room reloads.
     */
    public void upload(final String code, final String topic, final String message,
                       final String filePath, final String fileType, final Handler replyTo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Settings settings = Settings.getInstance(UploadService.this);
                FeedManager fm = new FeedManager(UploadService.this);
                // A null URL means the upload failed; the message is not posted and replyTo is not
                // told.
                String mediaUrl = fm.uploadMedia(filePath, fileType);
                if (mediaUrl == null) {
                    Log.w(TAG, "upload failed: " + filePath);
                    return;
                }
                Map<String, String> media = new HashMap<String, String>();
                media.put("media_filename", mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1));
                media.put("media_filepath", mediaUrl);
                media.put("media_filetype", fileType);
                media.put("media_videothumb", "");
                // A null message is sent as an empty string, so a post with media alone still goes
                // out.
                fm.postComment(code, settings.getUserEmail(), settings.getUserNickname(), topic,
                        message != null ? message : "", media, null);
                // The reply is sent through the handler, so it runs on that handler's thread, not
                // on this worker.
                if (replyTo != null) {
                    Bundle room = new Bundle();
                    room.putString("ROOM", topic);
                    Bundle data = new Bundle();
                    data.putInt("MSG_ID", 1000);
                    data.putBundle("PAYLOAD", room);
                    Message msg = replyTo.obtainMessage();
                    msg.setData(data);
                    replyTo.sendMessage(msg);
                }
            }
        });
    }
}
