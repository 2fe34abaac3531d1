/*
 * Binds Relatedfeeds to BaseTable with a table name and no column specs. It creates blank entities
 * and gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.Relatedfeeds;

public class RelatedfeedsTable extends BaseTable<Relatedfeeds> {

    public RelatedfeedsTable() {
        super("Relatedfeeds");
    }

    @Override
    protected Relatedfeeds newEntity() {
        return new Relatedfeeds();
    }

    @Override
    public long getId(Relatedfeeds obj) {
        return obj.getId();
    }

    @Override
    public void setId(Relatedfeeds obj, long id) {
        obj.setId(id);
    }
}
