/*
 * Maps CountryFeed rows through BaseTable. The constructor gives the table name and six column
 * specs, write copies the entity's fields into ContentValues, and read copies the columns back
 * into a blank CountryFeed from newEntity. The boolean disabled flag is stored as an INTEGER.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenor.afriquelive.models.CountryFeed;

/** The country feeds the user has chosen, each with its disabled flag. */
public class CountryFeedTable extends BaseTable<CountryFeed> {

    /**
     * read and write use these same column names as keys. A field added to CountryFeed needs a
     * spec here plus one line in each of read and write.
     */
    public CountryFeedTable() {
        super("CountryFeed",
                "title TEXT",
                "link TEXT",
                "logo TEXT",
                "category TEXT",
                "code TEXT",
                "disabled INTEGER");
    }

    @Override
    protected CountryFeed newEntity() {
        return new CountryFeed();
    }

    @Override
    public long getId(CountryFeed obj) {
        return obj.getId();
    }

    @Override
    public void setId(CountryFeed obj, long id) {
        obj.setId(id);
    }

    @Override
    protected void read(CountryFeed obj, Cursor c) {
        obj.setTitle(getString(c, "title"));
        obj.setLink(getString(c, "link"));
        obj.setLogo(getString(c, "logo"));
        obj.setCategory(getString(c, "category"));
        obj.setCode(getString(c, "code"));
        // Any nonzero stored value reads as disabled. write stores only 1 or 0, so a round trip
        // keeps the flag unchanged.
        obj.setDisabled(getLong(c, "disabled") != 0);
    }

    @Override
    protected void write(CountryFeed obj, ContentValues cv) {
        cv.put("title", obj.getTitle());
        cv.put("link", obj.getLink());
        cv.put("logo", obj.getLogo());
        cv.put("category", obj.getCategory());
        cv.put("code", obj.getCode());
        cv.put("disabled", obj.isDisabled() ? 1 : 0);
    }
}
