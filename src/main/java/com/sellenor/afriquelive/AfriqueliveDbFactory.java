/*
 * Describes the app's storm database to the library, giving its name, schema version and one
 * TableHelper per table. It also builds a single process-wide DatabaseHelper on first use, passing
 * a new factory to FeedDatabaseHelper. getDatabaseHelper is the only way to get an instance, since
 * the constructor is private.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.sellenor.afriquelive.models.dao.BadgeTable;
import com.sellenor.afriquelive.models.dao.BannedmediaTable;
import com.sellenor.afriquelive.models.dao.ChannelsTable;
import com.sellenor.afriquelive.models.dao.CommentsTable;
import com.sellenor.afriquelive.models.dao.CountryFeedTable;
import com.sellenor.afriquelive.models.dao.FeedImagesTable;
import com.sellenor.afriquelive.models.dao.FeedPositionTable;
import com.sellenor.afriquelive.models.dao.FeedTable;
import com.sellenor.afriquelive.models.dao.FeedsTagsTable;
import com.sellenor.afriquelive.models.dao.MediaBundleTable;
import com.sellenor.afriquelive.models.dao.MyTagTable;
import com.sellenor.afriquelive.models.dao.RelatedfeedsTable;
import com.sellenor.afriquelive.models.dao.StationTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class AfriqueliveDbFactory implements DatabaseFactory {

    /**
     * volatile makes the double-checked locking below work: another thread cannot see a helper
     * that has not been fully constructed.
     */
    private static volatile DatabaseHelper mInstance;

    /**
     * There is one helper per table. The array is static, so getTableHelpers returns this same
     * array from every factory.
     */
    private static final TableHelper[] TABLE_HELPERS = {

         new FeedPositionTable(),
                new FeedTable(),
                new BannedmediaTable(),
                new MediaBundleTable(),
                new FeedsTagsTable(),
                new StationTable(),
                new CommentsTable(),
                new MyTagTable(),
                new BadgeTable(),
                new FeedImagesTable(),
                new CountryFeedTable(),
                new RelatedfeedsTable(),
                new ChannelsTable()
     };

    /**
     * Returns the singleton instance of the DatabaseHelper implementation for
     * this factory
     */
    public static DatabaseHelper getDatabaseHelper(Context context) {
        // The check outside the lock avoids locking once the helper exists. The second check
        // inside the lock stops two threads that both saw null from each building a helper.
        if (mInstance == null) {
            synchronized (AfriqueliveDbFactory.class) {
                if (mInstance == null) {
                    // The application context is kept so the singleton does not hold the caller's
                    // activity. Only the context passed on the first call is used, and later ones
                    // are ignored.
                    mInstance = new FeedDatabaseHelper(
                            context.getApplicationContext(), new AfriqueliveDbFactory());
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns the list of TableHelpers for Afriquelive Database Factory
     */
    @Override
    public TableHelper[] getTableHelpers() {
        return TABLE_HELPERS;
    }

    @Override
    public String getName() {
        return "afriqueliveDb";
    }

    @Override
    public int getVersion() {
        return 42;
    }

    /**
     * Being private, the constructor can only be called from getDatabaseHelper.
     */
    private AfriqueliveDbFactory() {}
}
