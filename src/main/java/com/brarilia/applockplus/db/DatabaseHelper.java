/*
 * Defines the SQLite schema for the applications and groups tables and holds the SQL strings other
 * code runs against them; the query strings name their columns explicitly, so callers can read
 * results by column name rather than position.
 */
package com.brarilia.applockplus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * helper for the database that stores the lock settings of
 * applications and groups
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;

    /**
     * Takes one bound argument, the package to match; since package is the primary key it yields
     * at most one row.
     */
    public static final String SELECT_APPLICATION_BY_PACKAGE = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s from %s where %s=?", "package", "exclude", "include", "path", "lastLockType", "lockType", "groupName", "scheduledLock", "geoLock", "applications", "package");
    public static final String SELECT_ALL_APPLICATIONS = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s from %s", "package", "exclude", "include", "path", "lastLockType", "lockType", "groupName", "scheduledLock", "geoLock", "applications");
    public static final String SELECT_ALL_GROUPS = String.format("select %s, %s, %s, %s, %s, %s, %s from %s", "name", "colorIndex", "packages_list", "lockType", "lastLockType", "scheduledLock", "geoLock", "groups");

    public static final String DELETE_APPLICATIONS_BY_GROUP = String.format("delete from %s where %s=?;", "applications", "groupName");
    /**
     * Not complete on its own: callers append one placeholder per package and a closing
     * parenthesis.
     */
    public static final String DELETE_APPLICATIONS_BY_PACKAGES_PREFIX = String.format("delete from %s where %s IN (", "applications", "package");

    public DatabaseHelper(Context context) {
        super(context, "applock.db", null, VERSION);
    }

    /**
     * Called once when applications and groups are first created in applock.db; the if-not-exists
     * clauses make running the statements again harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Lock type columns are declared text, so SQLite keeps integer modes stored there as text
        // and Cursor.getInt converts them back on read.
        String createApplication = "create table if not exists applications(package text primary key,include text,exclude text,path text,groupName text,lastLockType text,lockType text,scheduledLock text,geoLock text)";
        db.execSQL(createApplication);

        String createProfile = "create table if not exists groups(name text primary key,colorIndex integer,packages_list text,lastLockType text,lockType text,scheduledLock text,geoLock text)";
        db.execSQL(createProfile);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
