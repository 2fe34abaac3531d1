/*
 * Maps Station rows through BaseTable using ten columns: six TEXT and four INTEGER. write fills
 * ContentValues from the getters, and read copies each column back into a blank Station from
 * newEntity. On read, the two counts are narrowed to int, tv becomes a boolean, and listenLast
 * keeps its full long value.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenor.afriquelive.models.Station;

/** Radio and TV stations; listenLast is the time of the last play (0: not in the recent list). */
public class StationTable extends BaseTable<Station> {

    /**
     * The specs, the setters in read and the puts in write must all use these ten names. A new
     * Station field needs an entry in all three places.
     */
    public StationTable() {
        super("Station",
                "name TEXT",
                "url TEXT",
                "br TEXT",
                "image TEXT",
                "description TEXT",
                "country TEXT",
                "hits INTEGER",
                "tv INTEGER",
                "listenCount INTEGER",
                "listenLast INTEGER");
    }

    @Override
    protected Station newEntity() {
        return new Station();
    }

    @Override
    public long getId(Station obj) {
        return obj.getId();
    }

    @Override
    public void setId(Station obj, long id) {
        obj.setId(id);
    }

    @Override
    protected void read(Station obj, Cursor c) {
        obj.setName(getString(c, "name"));
        obj.setUrl(getString(c, "url"));
        obj.setBr(getString(c, "br"));
        obj.setImage(getString(c, "image"));
        obj.setDescription(getString(c, "description"));
        obj.setCountry(getString(c, "country"));
        // hits and listenCount come back as long and are cast to int, so values outside int range
        // would wrap.
        obj.setHits((int) getLong(c, "hits"));
        // Any nonzero value reads as a TV. write stores only 1 or 0.
        obj.setTv(getLong(c, "tv") != 0);
        obj.setListenCount((int) getLong(c, "listenCount"));
        // listenLast has no cast, unlike the counts, so a full millisecond time survives the round
        // trip.
        obj.setListenLast(getLong(c, "listenLast"));
    }

    @Override
    protected void write(Station obj, ContentValues cv) {
        cv.put("name", obj.getName());
        cv.put("url", obj.getUrl());
        cv.put("br", obj.getBr());
        cv.put("image", obj.getImage());
        cv.put("description", obj.getDescription());
        cv.put("country", obj.getCountry());
        cv.put("hits", obj.getHits());
        cv.put("tv", obj.isTv() ? 1 : 0);
        cv.put("listenCount", obj.getListenCount());
        cv.put("listenLast", obj.getListenLast());
    }
}
