/*
 * Keeps a country's stations, TV list, feed channels and articles in the database current. Every
 * update runs on one single-thread executor, so updates never overlap. onStartCommand queues a
 * full update for the given or last selected code when Settings says one is due. queueStationCode
 * skips a code already waiting or running, while doUpdate queues without that check. update
 * fetches stations and TV pages, then the channel list, groups the enabled channels by category
 * and stores each channel's articles, posting numbered events as it goes. Separately, a poll on
 * the main looper watches one comment topic.
 */
package com.sellenor.afriquelive.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedAlarmReceiver;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.BaseFeed;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.Media;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.models.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the stations, feed channels and articles of a country into the database, one country at
 * a time on a worker thread. Feed events go to the handler given to Settings.setMainHandler; a
 * country that had no news categories before gets 311 at the end, whether channels came or not,
 * so that FragmentsController builds its fragments. It also schedules the FeedAlarmReceiver alarms.
 */
public class FeedUpdateService extends Service {

    private static final String TAG = FeedUpdateService.class.getSimpleName();

    // Comments of a watched topic are polled this often.
    private static final long TOPIC_POLL_INTERVAL = 30 * 1000L;

    /**
     * Set in onCreate, and cleared in onDestroy only while it still points at this service, so
     * callers get the running service or null.
     */
    private static FeedUpdateService instance;

    /**
     * A single worker thread runs updates one after another in queue order. shutdownNow in
     * onDestroy interrupts the running update and drops the queued ones.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds each code with a full update waiting or running. add returns false for a duplicate,
     * and that is how queueStationCode skips it. The set is synchronized because the main thread
     * adds codes and the worker removes them.
     */
    private final Set<String> mQueued = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The topic poll runs on the main thread through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Bundle mTopic;
    /**
     * -1 means no count has been seen yet for the current topic, so the first poll only records a
     * baseline.
     */
    private int mTopicCount = -1;

    public static FeedUpdateService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Alarms are rescheduled for the last selected code on every creation. Equal
        // PendingIntents replace the earlier alarms rather than adding more.
        scheduleAlarms(Settings.getInstance(this).getLastSelectedCode());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String code = intent != null ? intent.getStringExtra("code") : null;
        // An explicit code reschedules all three alarms so they carry that code from now on.
        if (code != null && !code.equals("")) scheduleAlarms(code);
        // A started service updates the selected country when an update is due.
        Settings settings = Settings.getInstance(this);
        // A missing or empty code falls back to the last selected one. If that is empty too,
        // queueStationCode ignores it.
        if (code == null || code.equals("")) code = settings.getLastSelectedCode();
        if (settings.shouldUpdate()) queueStationCode(code);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        // Cancels a pending topic poll so none runs after the service is gone.
        mMainHandler.removeCallbacksAndMessages(null);
        // The static is cleared only if no newer instance has replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Updates the code now (on the worker thread): "all" also fetches its stations; notify posts
     * the feed events.
     */
    public void doUpdate(final String code, final String what, final boolean notify) {
        if (code == null || code.equals("")) return;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any what other than all, null included, skips the stations and TV pages.
                update(code, "all".equals(what), notify);
            }
        });
    }

    /**
     * Queues a full update of the country, unless one is already waiting or running.
     */
    public void queueStationCode(final String code) {
        // A code already in mQueued makes add fail, so a second request while the first waits or
        // runs is dropped.
        if (code == null || code.equals("") || !mQueued.add(code)) return;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    update(code, true, true);
                } finally {
                    // Removed in finally so that a failed update does not block later requests for
                    // the same code.
                    mQueued.remove(code);
                }
            }
        });
    }

    /**
     * Watches the comments of a topic (Bundle "code", "topic"): when their count changes, the
     * open CommentsActivity is told to reload that room.
     */
    public void queueTopic(Bundle topic) {
        // A bundle with no topic string is ignored, and the current watch stays in place.
        if (topic == null || topic.getString("topic") == null) return;
        mTopic = topic;
        mTopicCount = -1;
        // Removing first keeps a single poll chain even when queueTopic is called repeatedly. The
        // first check comes one interval later, not at once.
        mMainHandler.removeCallbacks(mTopicPoll);
        mMainHandler.postDelayed(mTopicPoll, TOPIC_POLL_INTERVAL);
    }

    /**
     * A run reposts itself only from the comments callback. The chain therefore ends when no
     * CommentsActivity is open at run time, or when onPullComments is never called.
     */
    private final Runnable mTopicPoll = new Runnable() {
        @Override
        public void run() {
            // The topic is captured so the callback can tell whether queueTopic replaced it in the
            // meantime.
            final Bundle topic = mTopic;
            final CommentsActivity activity = CommentsActivity.getInstance();
            if (topic == null || activity == null) return;
            final String room = topic.getString("topic");
            new FeedManager(FeedUpdateService.this).pullGeneralComments(topic.getString("code"), room,
                    Settings.getInstance(FeedUpdateService.this).getUserEmail(),
                    new OnRemoteOperationListenerImpl() {
                        @Override
                        public void onPullComments(Map<?, ?> result) {
                            // A reply for a topic that has since been replaced is dropped and its
                            // chain ends, because queueTopic already started a new one.
                            if (topic != mTopic) return;
                            Object comments = result != null ? result.get("COMMENTS") : null;
                            // A missing COMMENTS entry, or one that is not a List, gives -1, which
                            // neither notifies nor changes the stored count.
                            int count = comments instanceof List ? ((List<?>) comments).size() : -1;
                            // Example: counts 4, 4, 6 across three polls. The first poll sets the
                            // baseline 4, the second sees no change, and the third notifies the
                            // room and stores 6.
                            if (count >= 0 && mTopicCount >= 0 && count != mTopicCount) {
                                Bundle b = new Bundle();
                                b.putString("ROOM", room);
                                activity.notifyRoom(room, b);
                            }
                            if (count >= 0) mTopicCount = count;
                            // Reposted even after a failed read, so polling continues while the
                            // activity stays open.
                            mMainHandler.postDelayed(mTopicPoll, TOPIC_POLL_INTERVAL);
                        }
                    });
        }
    };

    private void update(String code, boolean withStations, boolean notify) {
        Log.d(TAG, "update " + code);
        Settings settings = Settings.getInstance(this);
        FeedManager fm = new FeedManager(this);
        // Event 515 marks the start of this code's update.
        if (notify) postFeedEvent(515, "code", code, -1);

        if (withStations) {
            List<Station> stations = fm.getStations(code, null);
            Bundle payload = new Bundle();
            payload.putString("CODE", code);
            // Null means the station fetch failed. The stored stations are not touched, and 308 is
            // posted instead of 306.
            if (stations != null) {
                new MyStationDao(this).updateStationsFromServer(code, stations);
                if (notify) postFeedPayload(306, payload);
            } else if (notify) {
                postFeedPayload(308, payload);
            }
            // The country's TVs too (pages of 20): the home screen lists TV only when some are stored
            for (int offset = 0; ; offset += 20) {
                Media tv = fm.getProviderMediaTV(code, 20, offset);
                if (tv == null || tv.getTVS() == null) break;
                new MyStationDao(this).updateTVsFromServer(code, tv.getTVS());
                if (tv.getTVS().length < 20) break;
            }
        }

        // Read before anything changes, so the end of the update can tell a country that had no
        // tabs yet.
        List<String> before = settings.getCountryActiveCategories(code);
        boolean hadCategories = before != null && !before.isEmpty();

        BaseFeed baseFeed = fm.getAllBaseFeedChannelsByCode(code, 0, 60);
        // A failed or empty channel fetch ends the update with 518. No articles are fetched, and
        // lastUpdate keeps its old value.
        if (baseFeed == null || baseFeed.getRSS() == null || baseFeed.getRSS().getCountryFeed() == null) {
            if (notify) postFeedEvent(518, "code", code, -1);
            if (!hadCategories && FragmentsController.getInstance() != null) FragmentsController.getInstance().sendMessage(311, null);
            return;
        }
        CountryFeed[] channels = baseFeed.getRSS().getCountryFeed();
        for (CountryFeed channel : channels) {
            // Lower-casing merges, say, Sport and sport into one category for the grouping below.
            if (channel.getCategory() != null) channel.setCategory(channel.getCategory().toLowerCase());
        }
        MyCountryFeedDao countryFeedDao = new MyCountryFeedDao(this);
        // Channels are stored first and then read back, so the grouping sees each stored channel's
        // disabled flag.
        countryFeedDao.updateFromServer(code, channels);

        // The enabled channels, by category
        Map<String, List<CountryFeed>> byCategory = new LinkedHashMap<String, List<CountryFeed>>();
        List<CountryFeed> stored = countryFeedDao.getByCode(code);
        // If nothing comes back, byCategory stays empty and no articles are fetched.
        if (stored != null) {
            for (CountryFeed channel : stored) {
                // Disabled and uncategorised channels are left out. A category whose channels are
                // all disabled gets no entry at all.
                if (channel.isDisabled() || channel.getCategory() == null) continue;
                List<CountryFeed> list = byCategory.get(channel.getCategory());
                if (list == null) {
                    list = new ArrayList<CountryFeed>();
                    byCategory.put(channel.getCategory(), list);
                }
                list.add(channel);
            }
        }

        // A category that appears on a country which already has tabs gets its own tab (701).
        if (notify && hadCategories) {
            for (String category : byCategory.keySet()) {
                if (!before.contains(category)) postFeedEvent(701, "category", category, -1);
            }
        }

        MyFeedDao feedDao = new MyFeedDao(this);
        int total = 0;
        // LinkedHashMap keeps categories in the order their first channel was read back.
        for (Map.Entry<String, List<CountryFeed>> entry : byCategory.entrySet()) {
            String category = entry.getKey();
            if (notify) postFeedEvent(503, "category", category, -1);
            int added = 0;
            for (CountryFeed channel : entry.getValue()) {
                // Channels are fetched one after another on the worker thread. A null result for
                // one channel posts 203 and moves on to the next.
                List<Map<String, String>> items = fm.getFeedArticles(channel.getLink());
                if (items == null) {
                    if (notify) postChannelEvent(203, category, channel.getTitle());
                    continue;
                }
                List<Feed> feeds = new ArrayList<Feed>();
                // An RSS lists its newest item first: it is stored last, so that it comes first.
                for (int i = items.size() - 1; i >= 0; i--) {
                    // For items A, B and C with A newest, feeds holds C, B, A.
                    feeds.add(toFeed(code, category, channel, items.get(i)));
                }
                // added sums what addFeeds returns for each channel. That sum feeds the 504 or 505
                // count and the 516 total.
                added += feedDao.addFeeds(feeds);
                if (notify) postChannelEvent(202, category, channel.getTitle());
            }
            total += added;
            // 505 goes out, with count 0, when the category got nothing new.
            if (notify) postFeedEvent(added > 0 ? 504 : 505, "category", category, added);
        }

        // lastUpdate is set whenever the channel list came back, even if every article fetch
        // failed.
        settings.setLastUpdate(System.currentTimeMillis());
        if (notify) postFeedEvent(516, "code", code, total);

        if (!hadCategories && FragmentsController.getInstance() != null) {
            FragmentsController.getInstance().sendMessage(311, null);
        }
    }

    /**
     * Item keys are the element names FeedReader stored. The category argument is used, not any
     * category element of the item. The channel's title and logo fill maintitle, logo and favicon.
     */
    private static Feed toFeed(String code, String category, CountryFeed channel, Map<String, String> item) {
        Feed feed = new Feed();
        feed.setCode(code);
        feed.setCategory(category);
        feed.setTitle(item.get("title"));
        feed.setLink(item.get("link"));
        feed.setDescription(item.get("description"));
        feed.setTags(item.get("tags"));
        feed.setPubdate(item.get("pubDate") != null ? item.get("pubDate") : item.get("pubdate"));
        // An item with neither image nor enclosure gets a null image.
        feed.setImage(item.get("image") != null ? item.get("image") : item.get("enclosure"));
        feed.setMaintitle(channel.getTitle());
        feed.setLogo(channel.getLogo());
        feed.setFavicon(channel.getLogo());
        feed.setType("article");
        return feed;
    }

    private void postChannelEvent(int msgId, String category, String feedTitle) {
        Bundle b = new Bundle();
        b.putString("category", category);
        b.putString("feed", feedTitle);
        sendFeedMessage(msgId, b);
    }

    /**
     * A negative count leaves out the count key, so 515, 518, 503 and 701 carry no count.
     */
    private void postFeedEvent(int msgId, String key, String value, int count) {
        Bundle b = new Bundle();
        b.putString(key, value);
        if (count >= 0) b.putInt("count", count);
        sendFeedMessage(msgId, b);
    }

    private void postFeedPayload(int msgId, Bundle payload) {
        Bundle b = new Bundle();
        // Station events nest their data under PAYLOAD, which holds a CODE key.
        b.putBundle("PAYLOAD", payload);
        sendFeedMessage(msgId, b);
    }

    /**
     * Posts to the main feed handler while the main screen runs.
     */
    private void sendFeedMessage(int msgId, Bundle data) {
        Handler handler = Settings.getMainHandler();
        // Events are dropped, not queued, while no handler is set or FragmentsController has no
        // instance.
        if (handler == null || FragmentsController.getInstance() == null) return;
        // The event number travels in the data bundle. The message's what field keeps the
        // obtainMessage default.
        data.putInt("MSG_ID", msgId);
        Message msg = handler.obtainMessage();
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * 3000 updates the feeds, 3001 purges old ones (then tags), 3002 tags the stored feeds.
     */
    private void scheduleAlarms(String code) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        // The first update alarm fires one interval from now and then repeats. setInexactRepeating
        // lets the system shift and batch these times.
        setAlarm(am, 3000, code, now + Settings.UPDATE_INTERVAL, Settings.UPDATE_INTERVAL);
        setAlarm(am, 3001, code, now + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY);
        // Tagging is first due fifteen minutes after the first update alarm and then repeats on
        // the same interval.
        setAlarm(am, 3002, code, now + Settings.UPDATE_INTERVAL + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                Settings.UPDATE_INTERVAL);
    }

    private void setAlarm(AlarmManager am, int event, String code, long first, long interval) {
        Intent intent = new Intent(this, FeedAlarmReceiver.class);
        // Extras take no part in PendingIntent matching, while the event number is also the
        // request code that keeps the three alarms apart. Rescheduling an event therefore replaces
        // its alarm, and FLAG_UPDATE_CURRENT puts in the new code.
        intent.putExtra("alarm_event", event);
        intent.putExtra("code", code);
        PendingIntent pi = PendingIntent.getBroadcast(this, event, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With RTC rather than RTC_WAKEUP, an alarm that falls due while the device sleeps waits
        // until it wakes.
        am.setInexactRepeating(AlarmManager.RTC, first, interval, pi);
    }
}
