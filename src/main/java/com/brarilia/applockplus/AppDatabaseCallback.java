/*
 * Database setup hook: when the shared database helper initializes a database, this creates the
 * lock credentials settings table in it.
 */
package com.brarilia.applockplus;

import android.database.sqlite.SQLiteDatabase;

import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.common.storage.DatabaseHelper;

public class AppDatabaseCallback implements DatabaseHelper.DatabaseInitializer {

	@Override
	public void initialize(SQLiteDatabase db) {
		LockCredentials.createSettingsTable(db);
	}
}
