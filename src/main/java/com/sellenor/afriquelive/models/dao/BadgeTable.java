/*
 * Maps Badge to a table named Badge that has only the _id column, since no column definitions
 * reach BaseTable.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.Badge;

public class BadgeTable extends BaseTable<Badge> {

    public BadgeTable() {
        super("Badge");
    }

    @Override
    protected Badge newEntity() {
        return new Badge();
    }

    @Override
    public long getId(Badge obj) {
        return obj.getId();
    }

    @Override
    public void setId(Badge obj, long id) {
        obj.setId(id);
    }
}
