/*
 * Binds MediaBundle to BaseTable with a table name and no column specs. It creates blank entities
 * and gets and sets their ids, and does not override read or write.
 */
package com.sellenor.afriquelive.models.dao;

import com.sellenor.afriquelive.models.MediaBundle;

public class MediaBundleTable extends BaseTable<MediaBundle> {

    public MediaBundleTable() {
        super("MediaBundle");
    }

    @Override
    protected MediaBundle newEntity() {
        return new MediaBundle();
    }

    @Override
    public long getId(MediaBundle obj) {
        return obj.getId();
    }

    @Override
    public void setId(MediaBundle obj, long id) {
        obj.setId(id);
    }
}
