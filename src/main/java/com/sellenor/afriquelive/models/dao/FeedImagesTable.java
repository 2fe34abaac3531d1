/*
 * Binds FeedImages to BaseTable with a table name and no column specs. It creates blank entities
 * and gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.FeedImages;

public class FeedImagesTable extends BaseTable<FeedImages> {

    public FeedImagesTable() {
        super("FeedImages");
    }

    @Override
    protected FeedImages newEntity() {
        return new FeedImages();
    }

    @Override
    public long getId(FeedImages obj) {
        return obj.getId();
    }

    @Override
    public void setId(FeedImages obj, long id) {
        obj.setId(id);
    }
}
