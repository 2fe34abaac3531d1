/*
 * Binds FeedsTags to BaseTable with a table name and no column specs. It creates blank entities
 * and gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.FeedsTags;

public class FeedsTagsTable extends BaseTable<FeedsTags> {

    public FeedsTagsTable() {
        super("FeedsTags");
    }

    @Override
    protected FeedsTags newEntity() {
        return new FeedsTags();
    }

    @Override
    public long getId(FeedsTags obj) {
        return obj.getId();
    }

    @Override
    public void setId(FeedsTags obj, long id) {
        obj.setId(id);
    }
}
