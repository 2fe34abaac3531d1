/*
 * Supplies the storm DatabaseHelper with its context and factory, and selects the DROP_CREATE
 * strategy for schema version changes.
 */
package com.sellenor.afriquelive;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class FeedDatabaseHelper extends DatabaseHelper {

	public FeedDatabaseHelper(Context app, DatabaseFactory factory) {
		super(app, factory);
	}

	@Override
	public UpgradeStrategy getUpgradeStrategy() {
	
		return UpgradeStrategy.DROP_CREATE;
	}
}
