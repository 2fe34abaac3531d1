package com.sellenor.afriquelive.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sellenor.afriquelive.AfriqueliveDbFactory;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The country feeds the user has chosen; a feed is known by its link. */
public class MyCountryFeedDao extends SQLiteDao<CountryFeed> {

    public MyCountryFeedDao(Context context) {
        super(context);
    }

    @Override
    public DatabaseHelper getDbHelper(Context context) {
        return AfriqueliveDbFactory.getDatabaseHelper(context);
    }

    @Override
    public TableHelper getTableHelper() {
        return new CountryFeedTable();
    }

    private static String lower(String code) {
        return code.toLowerCase(Locale.ROOT);
    }

    private List<CountryFeed> list(String selection, String[] args, String limit) {
        return asList(getReadableDb().query(th.getTableName(), null, selection, args, null, null, "_id", limit));
    }

    /** The stored row of the feed with the same link (and code, when the feed has one), or null. */
    public CountryFeed find(CountryFeed feed) {
        if (feed == null || feed.getLink() == null) return null;
        List<CountryFeed> found = feed.getCode() == null
                ? list("link = ?", new String[]{feed.getLink()}, "1")
                : list("link = ? AND code = ?", new String[]{feed.getLink(), lower(feed.getCode())}, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored feeds of the country, disabled ones included, in stored order. */
    public List<CountryFeed> getByCode(String code) {
        if (code == null) return new ArrayList<>();
        return list("code = ?", new String[]{lower(code)}, null);
    }

    /** Stores the server's feeds of the country; a stored feed keeps its disabled flag. */
    public void updateFromServer(String code, CountryFeed[] feeds) {
        if (feeds == null || code == null) return;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (CountryFeed feed : feeds) {
                if (feed.getLink() == null) continue;
                feed.setCode(lower(code));
                CountryFeed old = find(feed);
                if (old == null) {
                    feed.setId(0);
                    insert(feed);
                } else {
                    feed.setId(old.getId());
                    feed.setDisabled(old.isDisabled());
                    update(feed);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
