/*
 * Stores MyTag rows, each a tag text and an integer count, through BaseTable. write puts both
 * fields into ContentValues, and read copies them back into a blank MyTag from newEntity.
 */
package com.sellenor.afriquelive.models.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenor.afriquelive.models.MyTag;

public class MyTagTable extends BaseTable<MyTag> {

    public MyTagTable() {
        super("MyTag",
                "tag TEXT",
                "count INTEGER");
    }

    @Override
    protected MyTag newEntity() {
        return new MyTag();
    }

    @Override
    public long getId(MyTag obj) {
        return obj.getId();
    }

    @Override
    public void setId(MyTag obj, long id) {
        obj.setId(id);
    }

    @Override
    protected void read(MyTag obj, Cursor c) {
        obj.setTag(getString(c, "tag"));
        // The stored value comes back as a long and is narrowed to int, so a count outside int
        // range would wrap.
        obj.setCount((int) getLong(c, "count"));
    }

    @Override
    protected void write(MyTag obj, ContentValues cv) {
        cv.put("tag", obj.getTag());
        cv.put("count", obj.getCount());
    }
}
