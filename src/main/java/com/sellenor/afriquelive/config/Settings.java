/*
 * Wraps one SharedPreferences file as a process-wide singleton that screens and services call for
 * the selected country, feed update timing, user and account data, favourites, word of the day and
 * ad pacing. getInstance binds the instance to the application context and bumps the run counter
 * whenever it builds a new instance. Plain values go to prefs with apply(), so writes are
 * asynchronous. The favourites list is stored as one Gson JSON string, which each
 * read-modify-write method rebuilds under the instance lock. Feed and category queries read the
 * feed DAOs afresh on every call instead of caching.
 */
package com.sellenor.afriquelive.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.models.Feed;
import com.sellenor.afriquelive.models.MyCountryFeedDao;
import com.sellenor.afriquelive.models.MyFeedDao;
import com.sellenor.afriquelive.utils.FeedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide settings, kept in the SharedPreferences of the application context.
 */
public class Settings {

    /**
     * All keys below live in this one private file. Keys ending in "_" are prefixes completed with
     * a code, title, room or url.
     */
    private static final String PREFS_NAME = "afriquelive_settings";

    private static final String KEY_CODE = "last_selected_code";
    private static final String KEY_COUNTRY_NAME = "last_selected_country_name";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_RUN = "current_run";
    private static final String KEY_UNVIEW = "unview_count";
    private static final String KEY_COMMENT_COUNT = "comment_count_";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_NICKNAME = "user_nickname";
    private static final String KEY_AVATAR = "user_avatar";
    private static final String KEY_ACCOUNT_ACCESS = "account_access";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_TOPIC = "last_topic_";
    private static final String KEY_CHAT = "chat_enabled";
    private static final String KEY_ROOM_MESSAGE = "room_message_";
    private static final String KEY_WOD = "wod";
    private static final String KEY_WOD_DAY = "wod_day";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_HITS = "hits_";
    private static final String KEY_INTERSTITIAL = "interstitial_count";
    private static final String KEY_NEWS_INTERSTITIAL = "news_interstitial_count";
    private static final String KEY_METADATA_LOOPER = "metadata_looper";
    private static final String KEY_TRENDS = "last_trends_json";
    private static final String KEY_TRENDS_CODE = "last_trends_code";
    private static final String KEY_PRIVACY = "privacy_shown";

    // A feed update is due this long after the last one.
    public static final long UPDATE_INTERVAL = 2 * 60 * 60 * 1000L;
    // An interstitial is shown every INTERSTITIAL_FREQUENCY checks.
    public static final int INTERSTITIAL_FREQUENCY = 5;

    /**
     * Replaced when getInstance sees a different application context; guarded by the class lock of
     * getInstance.
     */
    private static Settings sInstance;
    /**
     * Volatile, so a handler set on one thread is seen by readers on others. It is null until
     * setMainHandler is called.
     */
    private static volatile Handler sMainHandler;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();

    private Settings(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The application context is used so the singleton is not tied to one activity; if
     * getApplicationContext returns null, the given context is kept. The run count is read before
     * the apply(), so the first instance on an empty file writes 1.
     */
    public static synchronized Settings getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new Settings(app);
            // Each new process counts as one run.
            sInstance.mPrefs.edit().putInt(KEY_RUN, sInstance.getCurrentRun() + 1).apply();
        }
        return sInstance;
    }

    public static void setMainHandler(Handler handler) {
        sMainHandler = handler;
    }

    public static Handler getMainHandler() {
        return sMainHandler;
    }

    private String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    private void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    // Country selection

    public void saveLastSelectedCode(String code) {
        putString(KEY_CODE, code);
    }

    public String getLastSelectedCode() {
        return getString(KEY_CODE, "");
    }

    /**
     * Call saveLastSelectedCode first, since the per-code copy is keyed by whatever code is stored
     * now. For example, code "SN" with name N also writes N under "last_selected_country_name_sn".
     * With no code stored, only the plain key is written.
     */
    public void saveLastSelectedCountryName(String name) {
        putString(KEY_COUNTRY_NAME, name);
        // The name is also kept by code, for getCountryName.
        String code = getLastSelectedCode();
        if (name != null && !code.isEmpty()) putString(KEY_COUNTRY_NAME + "_" + code.toLowerCase(), name);
    }

    public String getLastSelectedCountryName() {
        String name = getString(KEY_COUNTRY_NAME, "");
        return name != null ? name : "";
    }

    /**
     * Only the plain keys are removed; per-code names stay, so getCountryName still answers for
     * codes seen before.
     */
    public synchronized void resetSelectedCountry() {
        mPrefs.edit().remove(KEY_CODE).remove(KEY_COUNTRY_NAME).apply();
    }

    public String getCountryName(String code) {
        if (code == null) return "";
        // Falls back to the code itself when no name was saved for it, so a non-null code never
        // yields null.
        String name = getString(KEY_COUNTRY_NAME + "_" + code.toLowerCase(), null);
        return name != null ? name : code;
    }

    // Feeds and categories

    /** The distinct categories (lower case) of the country's enabled feeds, in stored order. */
    public ArrayList<String> getCountryActiveCategories(String code) {
        ArrayList<String> categories = new ArrayList<String>();
        // Disabled feeds are skipped. addCategory drops empty categories and duplicates that
        // differ only in case, e.g. "Sport" and "sport" give one "sport".
        for (CountryFeed feed : new MyCountryFeedDao(mContext).getByCode(code)) {
            if (!feed.isDisabled()) addCategory(categories, feed.getCategory());
        }
        return categories;
    }

    /** The country's enabled feed channels ("news": all of them, otherwise those of a category). */
    public ArrayList<HashMap<String, Object>> getFeedChannels(String code, String type) {
        ArrayList<HashMap<String, Object>> channels = new ArrayList<HashMap<String, Object>>();
        for (CountryFeed feed : new MyCountryFeedDao(mContext).getByCode(code)) {
            if (feed.isDisabled()) continue;
            // Type "news" keeps every enabled feed; any other type keeps feeds whose category
            // equals it, ignoring case.
            if (!"news".equals(type) && !String.valueOf(feed.getCategory()).equalsIgnoreCase(type)) continue;
            HashMap<String, Object> channel = new HashMap<String, Object>();
            channel.put("title", feed.getTitle());
            channel.put("link", feed.getLink());
            channel.put("logo", feed.getLogo());
            channel.put("category", feed.getCategory());
            channel.put("code", feed.getCode());
            channels.add(channel);
        }
        return channels;
    }

    /** Recent articles of the code and category, other than id, sharing at least one tag. */
    public FeedList<Feed> getFeedRelated(long id, String code, String category, String tags) {
        FeedList<Feed> related = new FeedList<Feed>();
        List<String> wanted = splitTags(tags);
        // With no usable tags nothing can match, so the DAO is not queried.
        if (wanted.isEmpty()) return related;
        for (Feed feed : new MyFeedDao(mContext).getFeedsByCategory(code, category, 0)) {
            // The article the list is built for is skipped by id.
            if (feed.getId() == id) continue;
            for (String tag : splitTags(feed.getTags())) {
                if (wanted.contains(tag)) {
                    related.add(feed);
                    // The break keeps each feed to a single entry, however many tags it shares.
                    break;
                }
            }
        }
        return related;
    }

    private static List<String> splitTags(String tags) {
        List<String> list = new ArrayList<String>();
        if (tags == null) return list;
        // Example: " Sport, ,MUSIC" gives ["sport", "music"]. Parts are trimmed and lower-cased,
        // and empty ones are dropped, so matching ignores case and spacing.
        for (String tag : tags.split(",")) {
            tag = tag.trim().toLowerCase();
            if (!tag.isEmpty()) list.add(tag);
        }
        return list;
    }

    private static void addCategory(ArrayList<String> categories, String category) {
        if (category == null || category.isEmpty()) return;
        category = category.toLowerCase();
        if (!categories.contains(category)) categories.add(category);
    }

    /** The categories of all feeds of the selected country, enabled or not. */
    public ArrayList<String> getOnlineCategories() {
        ArrayList<String> categories = new ArrayList<String>();
        // Unlike getCountryActiveCategories, this includes disabled feeds and uses the stored
        // selected code; with none stored it queries with "".
        for (CountryFeed feed : new MyCountryFeedDao(mContext).getByCode(getLastSelectedCode())) {
            addCategory(categories, feed.getCategory());
        }
        return categories;
    }

    public int getCurrentRun() {
        return mPrefs.getInt(KEY_RUN, 0);
    }

    public boolean shouldUpdate() {
        long last = mPrefs.getLong(KEY_LAST_UPDATE, 0);
        // A missing timestamp reads as 0, so after a fresh install or resetLastUpdate an update is
        // due. Otherwise one is due once 7,200,000 ms (two hours) have passed.
        return System.currentTimeMillis() - last >= UPDATE_INTERVAL;
    }

    public void setLastUpdate(long time) {
        mPrefs.edit().putLong(KEY_LAST_UPDATE, time).apply();
    }

    public void resetLastUpdate() {
        mPrefs.edit().remove(KEY_LAST_UPDATE).apply();
    }

    public synchronized void updateUnviewCount(int count) {
        // Adds count to the stored total, and a negative count lowers it. Synchronized so two
        // callers on this instance don't lose an increment between the read and the write.
        mPrefs.edit().putInt(KEY_UNVIEW, mPrefs.getInt(KEY_UNVIEW, 0) + count).apply();
    }

    public String getCommentCount(String title) {
        // Returns null when the title has no stored count.
        return getString(KEY_COMMENT_COUNT + title, null);
    }

    public void setCommentCount(String title, String count) {
        putString(KEY_COMMENT_COUNT + title, count);
    }

    // User and account

    public void setUserEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    public String getUserEmail() {
        return getString(KEY_EMAIL, null);
    }

    public void setUserNickname(String nickname) {
        putString(KEY_NICKNAME, nickname);
    }

    public String getUserNickname() {
        return getString(KEY_NICKNAME, "");
    }

    public void setHostAvatar(String url) {
        putString(KEY_AVATAR, url);
    }

    public String getMyAvatarUrl() {
        return getString(KEY_AVATAR, null);
    }

    public void setAccountAccess(boolean access) {
        mPrefs.edit().putBoolean(KEY_ACCOUNT_ACCESS, access).apply();
    }

    public boolean hasAccountAccess() {
        return mPrefs.getBoolean(KEY_ACCOUNT_ACCESS, false);
    }

    public List<String> getUsetAccounts(Context context) {
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            // Keeps only email-shaped account names, each once, in the order AccountManager
            // returns them.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !names.contains(account.name)) {
                names.add(account.name);
            }
        }
        return names;
    }

    public String getRegID() {
        return getString(KEY_REG_ID, null);
    }

    public void setRegID(String token) {
        putString(KEY_REG_ID, token);
    }

    // Topics and chat

    public void setLastTopic(String code, String topic) {
        putString(KEY_TOPIC + code, topic);
    }

    public String getLastTopic(String code) {
        return getString(KEY_TOPIC + code, null);
    }

    public boolean isChatEnabled() {
        return mPrefs.getBoolean(KEY_CHAT, false);
    }

    public void saveChatEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_CHAT, enabled).apply();
    }

    public void removeToRoomWithMessage(String room) {
        mPrefs.edit().remove(KEY_ROOM_MESSAGE + room).apply();
    }

    // Word of the day

    public String getLastWod() {
        // Only today's word counts as the last one.
        if (mPrefs.getLong(KEY_WOD_DAY, -1) != today()) return "";
        return getString(KEY_WOD, "");
    }

    public void setLastWod(String wod) {
        // The word and today's day number are written in one edit, so getLastWod returns the word
        // until the day changes.
        mPrefs.edit().putString(KEY_WOD, wod).putLong(KEY_WOD_DAY, today()).apply();
    }

    /**
     * Reads the same key as getLastWod but with no day check, so it returns the last word whatever
     * its day. setDefaultWordOfDay leaves the stored day untouched.
     */
    public String getDefaultWordOfDay() {
        return getString(KEY_WOD, "");
    }

    public void setDefaultWordOfDay(String wod) {
        putString(KEY_WOD, wod);
    }

    public String getWordOfDayUrl() {
        return Config.BASE_URL + "wod.rss";
    }

    private static long today() {
        // Whole days since the epoch in UTC, e.g. 172,800,000 ms / 86,400,000 = day 2. The word
        // therefore rolls over at UTC midnight, not local midnight.
        return System.currentTimeMillis() / (24 * 60 * 60 * 1000L);
    }

    // Favourites and playlist

    public synchronized boolean inFavorites(HashMap<String, String> radio) {
        // Membership is decided by the "url" entry alone.
        return indexOf(getPlayList(), radio) >= 0;
    }

    public synchronized void addToFavoriteNew(HashMap<String, String> radio) {
        ArrayList<HashMap<String, String>> list = getPlayList();
        if (indexOf(list, radio) < 0) {
            // A copy of the caller's map is added. It is serialised with the whole list, and saved
            // only when the url was not already present.
            list.add(new HashMap<String, String>(radio));
            putString(KEY_FAVORITES, mGson.toJson(list));
        }
    }

    public synchronized void removeFromFavoriteNew(HashMap<String, String> radio) {
        ArrayList<HashMap<String, String>> list = getPlayList();
        int i = indexOf(list, radio);
        if (i >= 0) {
            list.remove(i);
            putString(KEY_FAVORITES, mGson.toJson(list));
        }
    }

    /** The favourite stations, in the order they were added. */
    public synchronized ArrayList<HashMap<String, String>> getPlayList() {
        // A missing or unparsable JSON string gives an empty list instead of null.
        ArrayList<HashMap<String, String>> list = fromJson(getString(KEY_FAVORITES, null),
                new TypeToken<ArrayList<HashMap<String, String>>>(){});
        return list != null ? list : new ArrayList<HashMap<String, String>>();
    }

    public synchronized void incrementHits(String url) {
        if (url == null) return;
        // The hit total is kept under its own per-url key, so it counts even for stations not in
        // favourites.
        int hits = mPrefs.getInt(KEY_HITS + url, 0) + 1;
        SharedPreferences.Editor editor = mPrefs.edit().putInt(KEY_HITS + url, hits);
        ArrayList<HashMap<String, String>> list = getPlayList();
        for (HashMap<String, String> item : list) {
            if (url.equals(item.get("url"))) item.put("hits", String.valueOf(hits));
        }
        // The count and the updated favourites go in one edit, so they are written together. Each
        // favourite whose "url" matches gets "hits" as a string, e.g. "3".
        editor.putString(KEY_FAVORITES, mGson.toJson(list)).apply();
    }

    private static int indexOf(List<HashMap<String, String>> list, HashMap<String, String> radio) {
        // A null radio, or one with no "url", matches nothing and gives -1.
        if (radio == null) return -1;
        String url = radio.get("url");
        for (int i = 0; i < list.size(); i++) {
            if (url != null && url.equals(list.get(i).get("url"))) return i;
        }
        return -1;
    }

    // Ads

    public boolean shouldShowInterstitialAds() {
        return countTo(KEY_INTERSTITIAL);
    }

    public boolean shouldShowNewsInterstitialAds() {
        return countTo(KEY_NEWS_INTERSTITIAL);
    }

    public void resetShowNewsInterstitialAds() {
        mPrefs.edit().putInt(KEY_NEWS_INTERSTITIAL, 0).apply();
    }

    /**
     * With frequency 5, calls 1 to 4 store 1 to 4 and return false; call 5 stores 0 and returns
     * true, so ads come every fifth call. Synchronized so a count isn't lost between the read and
     * the write.
     */
    private synchronized boolean countTo(String key) {
        int count = mPrefs.getInt(key, 0) + 1;
        boolean due = count >= INTERSTITIAL_FREQUENCY;
        mPrefs.edit().putInt(key, due ? 0 : count).apply();
        return due;
    }

    // Other

    public boolean isMetaDataLooperEnabled() {
        // Defaults to enabled when never set.
        return mPrefs.getBoolean(KEY_METADATA_LOOPER, true);
    }

    public String getLastTrendsJson() {
        return getString(KEY_TRENDS, null);
    }

    public String getLastTrendsCodeJson() {
        return getString(KEY_TRENDS_CODE, null);
    }

    public void setLastTrends(String json, String code) {
        // The JSON and its code are saved in one edit so they stay paired.
        mPrefs.edit().putString(KEY_TRENDS, json).putString(KEY_TRENDS_CODE, code).apply();
    }

    public boolean hasShownPrivatePolicy() {
        return mPrefs.getBoolean(KEY_PRIVACY, false);
    }

    public void setPrivatePolicyShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_PRIVACY, shown).apply();
    }

    /**
     * Returns null for a null string or any Gson failure, leaving the fallback to the caller.
     */
    private <T> T fromJson(String json, TypeToken<T> type) {
        if (json == null) return null;
        try {
            return mGson.fromJson(json, type.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
