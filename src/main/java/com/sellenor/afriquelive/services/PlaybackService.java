/*
 * Runs one audio play at a time and reports its progress to any number of registered Handlers. A
 * play call bumps a shared generation counter, marks the service as buffering and posts 109. It
 * then queues MediaPlayer setup on the main looper and, for http and https URLs, starts a thread
 * that opens its own connection to read ICY stream titles. Every asynchronous callback, the reader
 * loop and each failure compare their captured generation with the counter, so work left over from
 * a superseded play is dropped. State read by other threads sits in volatile fields, and status
 * ids reach listeners through postStatus.
 */
package com.sellenor.afriquelive.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.models.Station;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a radio stream on the platform MediaPlayer and reports its state to the registered
 * handlers as a bundle holding only "MSG_ID": 109 connecting, 100 then 110 (status) playing, 101
 * stopped, 210 stream metadata changed, and 102 player error, 111 server full, 112 connection
 * failed, 200 dead URL. The MediaPlayer is only touched on
 * the main looper; the ICY metadata of the stream is read on a separate thread.
 */
public class PlaybackService extends Service {

    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * The groups are non-greedy, so they stop at the first "';"; for "StreamTitle='A - B';" the
     * captured title is "A - B".
     */
    private static final Pattern META_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private static final Pattern META_URL = Pattern.compile("StreamUrl='(.*?)';");

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so a
     * newer instance is not wiped by an older one.
     */
    private static PlaybackService instance;

    /**
     * Copy-on-write lets postStatus iterate from the reader thread or any caller while handlers
     * are added or removed on another thread.
     */
    private final List<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();
    /**
     * Every MediaPlayer creation and release is posted here, so the player is confined to the main
     * thread whichever thread asks for a play or stop.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Each play or stop starts a new generation; callbacks of an older one are ignored.
    private final AtomicInteger mGeneration = new AtomicInteger();

    private MediaPlayer mMediaPlayer;
    /**
     * Written by the reader thread and taken by closeMetaConnection from any thread; volatile
     * makes that handoff visible.
     */
    private volatile HttpURLConnection mMetaConnection;

    /**
     * These flags are written from the main thread, the reader thread and callers of the public
     * methods, and are read from other threads, hence volatile.
     */
    private volatile boolean mPlaying;
    private volatile boolean mBuffering;
    private volatile String mPlayedUrl;
    private volatile String mCurrentTitle;
    private volatile String mCurrentStationName;
    private volatile String mCurrentStationLogo;
    private volatile String mMetaStreamTitle;
    private volatile String mMetaStreamUrl;

    /**
     * Returns null before the service is created and after it is destroyed; callers must check.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted by the system after being killed; plays only start through
        // the public methods.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // The generation is bumped before the release so that queued prepare runnables, late
        // player callbacks and the reader loop all see a stale generation and stop.
        mGeneration.incrementAndGet();
        closeMetaConnection();
        // onDestroy runs on the main thread, so the player is released directly instead of being
        // posted.
        releasePlayer();
        mPlaying = false;
        mBuffering = false;
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    public String getPlayedUrl() {
        return mPlayedUrl;
    }

    public void setStationUrl(String url) {
        mPlayedUrl = url;
    }

    public String getCurrentTitle() {
        return mCurrentTitle;
    }

    public void setCurrentTitle(String title) {
        mCurrentTitle = title;
    }

    public String getCurrentStationName() {
        return mCurrentStationName;
    }

    public void setCurrentStationName(String name) {
        mCurrentStationName = name;
    }

    public String getCurrentStationLogo() {
        return mCurrentStationLogo;
    }

    public void setCurrentStationLogo(String logo) {
        mCurrentStationLogo = logo;
    }

    public String getMetaStreamTitle() {
        return mMetaStreamTitle;
    }

    public String getMetaStreamUrl() {
        // Never returns null: an absent stream URL comes back as an empty string.
        return mMetaStreamUrl != null ? mMetaStreamUrl : "";
    }

    /**
     * Adds a listener; once a URL was played, it gets 110 so that it shows the current state.
     */
    public void setHandler(Handler handler) {
        // Null and already registered handlers are ignored, so a listener is never notified twice
        // per status.
        if (handler == null || mHandlers.contains(handler)) return;
        mHandlers.add(handler);
        // The 110 is sent whenever a URL has been set, even after a stop, because mPlayedUrl is
        // never cleared.
        if (mPlayedUrl != null) send(handler, 110);
    }

    public void unsetHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    /**
     * Starts the station asynchronously; may be called from any thread.
     */
    public void sendPlaySignal(String url) {
        play(url, true);
    }

    public void sendStopSignal() {
        // Bumping the generation first makes a pending preparePlayer skip and turns any later
        // callback of the old player into a no-op.
        mGeneration.incrementAndGet();
        mPlaying = false;
        mBuffering = false;
        closeMetaConnection();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted because the caller may be off the main thread, where the MediaPlayer must
                // not be touched.
                releasePlayer();
            }
        });
        postStatus(101);
    }

    /**
     * Plays a remote audio file (not a station, so it is not recorded as listened).
     */
    public void startPlayer(String url) {
        // Stopping first gives listeners a 101 before the 109 of the new play; play bumps the
        // generation on its own in any case.
        if (mPlaying || mBuffering) sendStopSignal();
        play(url, false);
    }

    private void play(final String url, final boolean isStation) {
        // A null or empty URL is ignored without any status message.
        if (url == null || url.equals("")) return;
        // This generation is captured by both the prepare runnable and the reader thread, and ties
        // all of their later work to this play.
        final int gen = mGeneration.incrementAndGet();
        closeMetaConnection();
        mPlayedUrl = url;
        mPlaying = false;
        mBuffering = true;
        // The previous station's title is cleared so that it is not shown for the new stream.
        mMetaStreamTitle = null;
        mMetaStreamUrl = null;
        postStatus(109);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop or another play issued before this runs changes the generation, and then
                // no player is built.
                if (gen != mGeneration.get()) return;
                preparePlayer(url, gen, isStation);
            }
        });
        // Other schemes, such as local files, get no metadata reader and rely only on MediaPlayer
        // errors.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    readStream(url, gen);
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    private void preparePlayer(final String url, final int gen, final boolean isStation) {
        // Frees any previous player before building a new one, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        // Stored before the listeners run so that onPrepared can reject a player that has since
        // been replaced.
        mMediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Both checks are needed: the generation catches stops, and the identity check
                // catches a player that has since been replaced.
                if (gen != mGeneration.get() || mp != mMediaPlayer) return;
                mp.start();
                mBuffering = false;
                mPlaying = true;
                postStatus(100);
                postStatus(110);
                // Titles that arrive while buffering are stored but not posted, because onMetadata
                // posts only while playing; the pending one is sent here right after 100 and 110.
                if (mMetaStreamTitle != null) postStatus(210);
                if (isStation) recordListened(url);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "player error " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                if (gen != mGeneration.get()) return true;
                int id = 102;
                // Maps the extra code to a status: I/O or timeout gives 112 (connection failed),
                // malformed or unsupported gives 200 (dead URL), and anything else 102.
                if (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    id = 112;
                } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    id = 200;
                }
                fail(gen, id);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished file ends the play like a user stop, so listeners get 101.
                if (gen != mGeneration.get()) return;
                sendStopSignal();
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only the buffering flag follows these events, and returning false leaves them
                // unhandled for the player.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) mBuffering = true;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) mBuffering = false;
                return false;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot open " + url + ": " + e);
            // A URL the player cannot even open is reported as a dead URL; fail then posts the
            // release of this half-built player.
            fail(gen, 200);
        }
    }

    /**
     * Ends the current generation with an error id. Callable from any thread.
     */
    private void fail(final int gen, int msgId) {
        // Only the first failure of a generation reports. If the reader gets a 503 and the player
        // errors for the same play with generation 5, whichever moves it from 5 to 6 first posts
        // its id, and the other returns.
        if (!mGeneration.compareAndSet(gen, gen + 1)) return;
        mPlaying = false;
        mBuffering = false;
        closeMetaConnection();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
            }
        });
        postStatus(msgId);
    }

    private void releasePlayer() {
        if (mMediaPlayer == null) return;
        try {
            // reset precedes release, and a RuntimeException from either is swallowed so that the
            // field is still cleared.
            mMediaPlayer.reset();
            mMediaPlayer.release();
        } catch (RuntimeException e) {
        }
        mMediaPlayer = null;
    }

    /**
     * Opens the stream asking for ICY metadata. A refused connection, a dead URL or a full server
     * ends the play with its id; otherwise the metadata blocks are read until the play ends, and
     * each new title posts 210.
     */
    private void readStream(String url, int gen) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Asks the server to interleave metadata blocks into the audio stream; the audio read
            // here is discarded.
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Published so that a stop can disconnect it and break the blocking reads below.
            mMetaConnection = conn;
            int code;
            try {
                // An unreachable server ends the play as 112 before MediaPlayer reports anything.
                code = conn.getResponseCode();
            } catch (IOException e) {
                fail(gen, 112);
                return;
            }
            // Status mapping: 503 is a full server (111), 400, 404 and 410 a dead URL (200), any
            // other code of 400 or more a player error (102), and lower codes go on to read
            // metadata.
            if (code == 503) {
                fail(gen, 111);
                return;
            }
            if (code == 404 || code == 410 || code == 400) {
                fail(gen, 200);
                return;
            }
            if (code >= 400) {
                fail(gen, 102);
                return;
            }
            // icy-metaint is the number of audio bytes between metadata blocks; without the header
            // it is 0.
            int metaInt = conn.getHeaderFieldInt("icy-metaint", 0);
            // Without metadata the thread just ends and the finally block disconnects, while
            // playback itself goes on.
            if (metaInt <= 0) return;

            InputStream in = conn.getInputStream();
            byte[] audio = new byte[metaInt];
            // The loop exits once a stop, failure or new play changes the generation, checked
            // after each block.
            while (gen == mGeneration.get()) {
                readFully(in, audio, metaInt);
                // The length byte counts 16-byte units: a byte of 2 means 32 bytes of metadata. At
                // end of stream read returns -1, giving -16 and a break. Zero means the title did
                // not change in this interval.
                int len = in.read() * 16;
                if (len < 0) break;
                if (len == 0) continue;
                byte[] meta = new byte[len];
                readFully(in, meta, len);
                // trim removes the zero bytes that pad the block to its 16-byte length.
                onMetadata(new String(meta, "UTF-8").trim(), gen);
            }
        } catch (IOException e) {
            // The stream ended or was closed by a stop; the MediaPlayer reports its own errors.
        } finally {
            if (conn != null) conn.disconnect();
            // The field is cleared only if it still holds this connection, so a newer play's
            // connection is not lost.
            if (mMetaConnection == conn) mMetaConnection = null;
        }
    }

    /**
     * Blocks until exactly len bytes are read; an early end of stream becomes an IOException that
     * ends the reader loop.
     */
    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) throw new IOException("end of stream");
            off += n;
        }
    }

    private void onMetadata(String meta, int gen) {
        Matcher mt = META_TITLE.matcher(meta);
        Matcher mu = META_URL.matcher(meta);
        String title = mt.find() ? mt.group(1) : null;
        String url = mu.find() ? mu.group(1) : null;
        // Blocks without a title, or with an empty one, leave the current title unchanged.
        if (title == null || title.equals("")) return;
        // Repeats are skipped: the same title with no URL, or with the stored URL, posts nothing.
        if (title.equals(mMetaStreamTitle) && (url == null || url.equals(mMetaStreamUrl))) return;
        // Checked after parsing because a stop may have happened while the block was being read.
        if (gen != mGeneration.get()) return;
        mMetaStreamTitle = title;
        mMetaStreamUrl = url;
        // Before the play starts, 100 is followed by 210 instead.
        if (mPlaying) postStatus(210);
    }

    private void closeMetaConnection() {
        // The connection is taken and the field cleared first, so a second call in a row does
        // nothing.
        final HttpURLConnection conn = mMetaConnection;
        mMetaConnection = null;
        if (conn == null) return;
        // disconnect may block on the socket, so it is not done on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                conn.disconnect();
            }
        }).start();
    }

    /**
     * Stores the played station as listened (last time and count) and asks the home row to reload.
     */
    private void recordListened(String url) {
        final Station station = new Station();
        station.setUrl(url);
        // Without a station name, the current title stands in as the name.
        station.setName(mCurrentStationName != null ? mCurrentStationName : mCurrentTitle);
        station.setDescription(mCurrentTitle);
        station.setImage(mCurrentStationLogo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database write and the EventBus post run on their own thread; a
                    // RuntimeException only logs and records nothing.
                    new MyStationDao(getApplicationContext()).setListenLast(station);
                    EventBus.getDefault().post(new Messages(704, null));
                } catch (RuntimeException e) {
                    Log.w(TAG, "listen not recorded: " + e);
                }
            }
        }).start();
    }

    /**
     * Sends to each registered handler; with none registered, the status is lost.
     */
    private void postStatus(int msgId) {
        for (Handler h : mHandlers) send(h, msgId);
    }

    /**
     * The message carries nothing but the bundle with MSG_ID, so listeners have to read any
     * details from the service getters.
     */
    private static void send(Handler h, int msgId) {
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msgId);
        Message msg = h.obtainMessage();
        msg.setData(b);
        h.sendMessage(msg);
    }
}
