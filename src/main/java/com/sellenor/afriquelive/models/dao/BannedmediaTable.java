/*
 * Maps Bannedmedia to a Bannedmedia table with only the _id key column. With no column definitions
 * passed, BaseTable's empty read and write are enough.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.Bannedmedia;

public class BannedmediaTable extends BaseTable<Bannedmedia> {

    public BannedmediaTable() {
        super("Bannedmedia");
    }

    @Override
    protected Bannedmedia newEntity() {
        return new Bannedmedia();
    }

    @Override
    public long getId(Bannedmedia obj) {
        return obj.getId();
    }

    @Override
    public void setId(Bannedmedia obj, long id) {
        obj.setId(id);
    }
}
