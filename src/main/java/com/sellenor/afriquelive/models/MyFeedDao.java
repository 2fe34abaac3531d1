package com.sellenor.afriquelive.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stored articles; a feed is known by its id, or by its link when it has none. */
public class MyFeedDao extends SQLiteDao<Feed> {

    /** Feeds per page of getFeedsByCategory. */
    public static final int PAGE_SIZE = 30;

    public MyFeedDao(Context context) {
        super(context);
    }

    @Override
    public DatabaseHelper getDbHelper(Context context) {
        return AfriqueliveDbFactory.getDatabaseHelper(context);
    }

    @Override
    public TableHelper getTableHelper() {
        return new FeedTable();
    }

    /** The feed's fields as strings, under the names of the article extras. */
    public static Map<String, String> getMapFromFeed(Feed f) {
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(f.getId()));
        map.put("title", f.getTitle());
        map.put("category", f.getCategory());
        map.put("maintitle", f.getMaintitle());
        map.put("pubdate", f.getPubdate());
        map.put("link", f.getLink());
        map.put("logo", f.getLogo());
        map.put("image", f.getImage());
        map.put("tags", f.getTags());
        map.put("favicon", f.getFavicon());
        map.put("description", f.getDescription());
        map.put("subtitle", f.getSubtitle());
        map.put("encoding", f.getEncoding());
        map.put("seek", f.getSeek());
        map.put("type", f.getType());
        map.put("code", f.getCode());
        if (f.getMedia() != null) map.put("media", f.getMedia());
        return map;
    }

    /** Stores the feed as read. */
    public void markAsRead(Feed f) {
        f.setRead(true);
        save(f);
    }

    /** Inserts the feed or updates its stored row; a feed once read stays read. */
    public void save(Feed f) {
        if (f.getCode() != null) f.setCode(f.getCode().toLowerCase(Locale.ROOT));
        Feed old = f.getId() != 0 ? get(f.getId()) : findByLink(f.getLink());
        if (old == null) {
            insert(f);
        } else {
            f.setId(old.getId());
            f.setRead(f.isRead() || old.isRead());
            update(f);
        }
    }

    private List<Feed> list(String selection, String[] args, String orderBy, String limit) {
        return asList(getReadableDb().query(th.getTableName(), null, selection, args, null, null, orderBy, limit));
    }

    private Feed findByLink(String link) {
        if (link == null) return null;
        List<Feed> found = list("link = ?", new String[]{link}, "_id", "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stores the feeds whose link is not stored yet; returns how many were new. */
    public int addFeeds(List<Feed> feeds) {
        int added = 0;
        if (feeds == null) return added;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (Feed f : feeds) {
                if (findByLink(f.getLink()) != null) continue;
                if (f.getCode() != null) f.setCode(f.getCode().toLowerCase(Locale.ROOT));
                insert(f);
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    /** One page of the country's stored feeds of a category (any case), the latest stored first. */
    public List<Feed> getFeedsByCategory(String code, String category, int offset) {
        if (Config.LOCAL_CODE.equals(code)) {
            // The local "history" list: the articles read, whatever the category.
            return list("read = 1", null, "_id DESC", offset + "," + PAGE_SIZE);
        }
        if (code == null || category == null) return new ArrayList<>();
        return list("code = ? AND category = ? COLLATE NOCASE",
                new String[]{code.toLowerCase(Locale.ROOT), category}, "_id DESC", offset + "," + PAGE_SIZE);
    }

    /** One page of the category's stored feeds having the word among their tags or in their title. */
    public List<Feed> searchFeeds(String code, String category, String word, int offset) {
        if (code == null || category == null || word == null) return new ArrayList<>();
        return list("code = ? AND category = ? COLLATE NOCASE AND ((',' || tags || ',') LIKE ? OR (' ' || title || ' ') LIKE ?)",
                new String[]{code.toLowerCase(Locale.ROOT), category, "%," + word + ",%", "% " + word + " %"},
                "_id DESC", offset + "," + PAGE_SIZE);
    }

    /** Counts each of the comma-separated tags in the user's tags (MyTag rows). */
    public void addUserTags(String tags) {
        if (tags == null) return;
        SQLiteDatabase db = getWritableDb();
        SQLiteStatement st = db.compileStatement("UPDATE MyTag SET count = count + 1 WHERE tag = ?");
        for (String tag : tags.split(",")) {
            tag = tag.trim();
            if (tag.isEmpty()) continue;
            st.bindString(1, tag);
            if (st.executeUpdateDelete() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("tag", tag);
                cv.put("count", 1);
                db.insert("MyTag", null, cv);
            }
        }
        st.close();
    }

    /** The stored feeds of the country (every country when code is null) that have no tags. */
    public List<Feed> getUntagged(String code) {
        String selection = "(tags IS NULL OR tags = '')";
        if (code == null) return list(selection, null, "_id", null);
        return list(selection + " AND code = ?", new String[]{code.toLowerCase(Locale.ROOT)}, "_id", null);
    }

    /**
     * Keeps the latest {@code keep} feeds of each category of the country (of every country when
     * code is null) and deletes the others; returns how many were deleted.
     */
    public int purge(String code, int keep) {
        String table = th.getTableName();
        String sql = "DELETE FROM " + table + " WHERE (SELECT COUNT(*) FROM " + table + " f2 WHERE f2.code IS "
                + table + ".code AND f2.category IS " + table + ".category AND f2._id > " + table + "._id) >= ?";
        if (code != null) sql += " AND code = ?";
        SQLiteStatement st = getWritableDb().compileStatement(sql);
        st.bindLong(1, keep);
        if (code != null) st.bindString(2, code.toLowerCase(Locale.ROOT));
        int deleted = st.executeUpdateDelete();
        st.close();
        return deleted;
    }
}
