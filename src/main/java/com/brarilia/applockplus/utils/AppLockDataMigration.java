/*
 * Only records that the migration has run, so AppPrefs reports it as done; no data is read or
 * moved.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import com.brarilia.applockplus.AppPrefs;

/**
 * Brings the previous version's lock data over. Nothing of that version is stored in this one,
 * so the migration marks itself done, which AppPrefs keeps.
 */
public class AppLockDataMigration {

    public static void migrateData(Context context) {
        AppPrefs.setAppLockDataMigrated(context);
    }
}
