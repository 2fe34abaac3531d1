/*
 * Binds Comments to BaseTable with a table name and no column specs. It creates blank entities and
 * gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.Comments;

public class CommentsTable extends BaseTable<Comments> {

    public CommentsTable() {
        super("Comments");
    }

    @Override
    protected Comments newEntity() {
        return new Comments();
    }

    @Override
    public long getId(Comments obj) {
        return obj.getId();
    }

    @Override
    public void setId(Comments obj, long id) {
        obj.setId(id);
    }
}
