/*
 * Data access for Bannedmedia rows, stored in the shared database that AfriqueliveDbFactory
 * provides, in the table that BannedmediaTable describes.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.Bannedmedia;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class MyBannedMediaDao extends SQLiteDao<Bannedmedia> {

    public MyBannedMediaDao(Context context) {
        super(context);
    }

    @Override
    public DatabaseHelper getDbHelper(Context context) {
        return AfriqueliveDbFactory.getDatabaseHelper(context);
    }

    @Override
    public TableHelper getTableHelper() {
        return new BannedmediaTable();
    }
}
