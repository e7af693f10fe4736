/*
 * Opens the settings SQLite database, versioned by StoreUtils.getVersionCode for the context. On
 * first creation it builds the settings table and then lets an optional initializer seed rows.
 */
package com.brarilia.common.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarilia.common.preferences.StoreUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private DatabaseInitializer initializer;

    public DatabaseHelper(Context context, String name, DatabaseInitializer initializer) {
        this(context, name, null, StoreUtils.getVersionCode(context), initializer);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseInitializer initializer) {
        super(context, name, factory, version);
        this.initializer = initializer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created first so the initializer can write into it in the same creation
        // pass.
        CommonSettings.createTable(db);

        // A null initializer leaves the new table empty.
        if (initializer != null) {
            initializer.initialize(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public interface DatabaseInitializer {
        void initialize(SQLiteDatabase database);
    }
}
