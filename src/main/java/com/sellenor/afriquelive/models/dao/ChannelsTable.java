/*
 * Binds Channels to BaseTable with a table name and no column specs. It creates blank entities and
 * gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.Channels;

public class ChannelsTable extends BaseTable<Channels> {

    public ChannelsTable() {
        super("Channels");
    }

    @Override
    protected Channels newEntity() {
        return new Channels();
    }

    @Override
    public long getId(Channels obj) {
        return obj.getId();
    }

    @Override
    public void setId(Channels obj, long id) {
        obj.setId(id);
    }
}
