/*
 * Binds FeedPosition to BaseTable with a table name and no column specs. It creates blank entities
 * and gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.FeedPosition;

public class FeedPositionTable extends BaseTable<FeedPosition> {

    public FeedPositionTable() {
        super("FeedPosition");
    }

    @Override
    protected FeedPosition newEntity() {
        return new FeedPosition();
    }

    @Override
    public long getId(FeedPosition obj) {
        return obj.getId();
    }

    @Override
    public void setId(FeedPosition obj, long id) {
        obj.setId(id);
    }
}
