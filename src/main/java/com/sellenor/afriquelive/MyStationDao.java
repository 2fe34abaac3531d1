package com.sellenor.afriquelive;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.models.TVS;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Radio and TV stations of each country (country codes are stored lower-case), with the listen
 * count and the time of the last play that make the "most listened" and "recent" lists.
 */
public class MyStationDao extends SQLiteDao<Station> {

    /** Stations per page of the paged lookups. */
    public static final int PAGE_SIZE = 90;

    public MyStationDao(Context context) {
        super(context);
    }

    @Override
    public DatabaseHelper getDbHelper(Context context) {
        return AfriqueliveDbFactory.getDatabaseHelper(context);
    }

    @Override
    public TableHelper getTableHelper() {
        return new StationTable();
    }

    private static String lower(String code) {
        return code.toLowerCase(Locale.ROOT);
    }

    private List<Station> list(String selection, String[] args, String orderBy, String limit) {
        return asList(getReadableDb().query(th.getTableName(), null, selection, args, null, null, orderBy, limit));
    }

    private static String page(int offset) {
        return offset + "," + PAGE_SIZE;
    }

    /** The stored station of the country whose url is the played one, or null. */
    public Station getStationByURL(String code, String url) {
        if (url == null) return null;
        List<Station> found = code == null
                ? list("url = ?", new String[]{url}, null, "1")
                : list("url = ? AND country = ?", new String[]{url, lower(code)}, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every TV of the country, each as its station map. */
    public List<HashMap<String, String>> getTVByCountry(String code) {
        List<HashMap<String, String>> tvs = new ArrayList<>();
        if (code == null) return tvs;
        for (Station station : list("tv = 1 AND country = ?", new String[]{lower(code)}, "_id", null)) {
            tvs.add(station.toMap());
        }
        return tvs;
    }

    /** One page of the country's radio stations, in the order they were stored. */
    public List<Station> getStationByCountry(String code, int offset) {
        if (code == null) return new ArrayList<>();
        return list("tv = 0 AND country = ?", new String[]{lower(code)}, "_id", page(offset));
    }

    /** One page of the country's radio stations, the latest stored first. */
    public List<Station> getLatestStations(String code, int offset) {
        if (code == null) return new ArrayList<>();
        return list("tv = 0 AND country = ?", new String[]{lower(code)}, "_id DESC", page(offset));
    }

    /** One page of the country's played stations, most played first. */
    public List<Station> getMostListen(String code, int offset) {
        if (code == null) return new ArrayList<>();
        return list("listenCount > 0 AND country = ?", new String[]{lower(code)},
                "listenCount DESC, listenLast DESC", page(offset));
    }

    /** The recently played stations of every country, latest first. */
    public List<Station> getLastListen() {
        return list("listenLast > 0", null, "listenLast DESC", null);
    }

    /** Takes the station out of the recent list. */
    public int unsetListenLast(String name, String url) {
        ContentValues cv = new ContentValues();
        cv.put("listenLast", 0);
        List<String> args = new ArrayList<>();
        String where = eq("name", name, args) + " AND " + eq("url", url, args);
        return getWritableDb().update(th.getTableName(), cv, where, args.toArray(new String[0]));
    }

    private static String eq(String col, String value, List<String> args) {
        if (value == null) return col + " IS NULL";
        args.add(value);
        return col + " = ?";
    }

    /** Stored stations whose name contains the text. */
    public List<Station> findStation(String search) {
        if (search == null || search.isEmpty()) return new ArrayList<>();
        return list("name LIKE ?", new String[]{"%" + search + "%"}, "name COLLATE NOCASE", null);
    }

    /** One page of the country's TVs, in the order they were stored. */
    public List<Station> getTVStationByCountry(String code, int offset) {
        if (code == null) return new ArrayList<>();
        return list("tv = 1 AND country = ?", new String[]{lower(code)}, "_id", page(offset));
    }

    /** Stores the server's TVs of the country, updating the ones already stored. */
    public void updateTVsFromServer(String code, TVS[] media) {
        if (media == null || code == null) return;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (TVS tv : media) {
                Station station = new Station();
                station.setName(tv.getName());
                station.setUrl(tv.getUrl());
                station.setImage(tv.getImage());
                station.setDescription(tv.getDescription());
                station.setBr(tv.getBr());
                station.setHits(tv.getHits());
                station.setTv(true);
                save(code, station);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the server's radio stations of the country, updating the ones already stored. */
    public void updateStationsFromServer(String code, List<Station> stations) {
        if (stations == null || code == null) return;
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (Station station : stations) {
                station.setTv(false);
                save(code, station);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Inserts the station, or updates the stored one with its url, keeping the listen data. */
    private void save(String code, Station station) {
        if (station.getUrl() == null) return;
        station.setCountry(lower(code));
        List<Station> found = list("url = ? AND country = ? AND tv = ?",
                new String[]{station.getUrl(), station.getCountry(), station.isTv() ? "1" : "0"}, null, "1");
        if (found.isEmpty()) {
            station.setId(0);
            insert(station);
        } else {
            Station old = found.get(0);
            station.setId(old.getId());
            station.setListenCount(old.getListenCount());
            station.setListenLast(old.getListenLast());
            update(station);
        }
    }

    /**
     * Counts a play of the stations stored with this url and puts them first in the recent list;
     * a station not stored yet is stored as a radio.
     */
    public void setListenLast(Station s) {
        if (s.getUrl() == null) return;
        long now = System.currentTimeMillis();
        SQLiteStatement st = getWritableDb().compileStatement("UPDATE " + th.getTableName()
                + " SET listenCount = listenCount + 1, listenLast = ? WHERE url = ?");
        st.bindLong(1, now);
        st.bindString(2, s.getUrl());
        int updated = st.executeUpdateDelete();
        st.close();
        if (updated == 0) {
            s.setId(0);
            s.setTv(false);
            if (s.getCountry() != null) s.setCountry(lower(s.getCountry()));
            s.setListenCount(1);
            s.setListenLast(now);
            insert(s);
        }
    }
}
