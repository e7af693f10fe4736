package com.brarilia.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;

import com.brarilia.common.id.DeviceIdentity;

/**
 * Provides secure access to the settings in the local Android SQLite
 * Database.
 *
 */
public class EncryptedSettingsStore {
    private static final String TAG = EncryptedSettingsStore.class.getSimpleName();

    private static EncryptedSettingsStore instance;
    private final DatabaseHelper helper;
    private final EncryptionProvider encryption;
    private final Context appContext;
    private SQLiteDatabase database;

    /**
     * Creating the store also replaces the EncryptionProvider singleton with one built on
     * secretKey.
     */
    private EncryptedSettingsStore(Context context, String secretKey, DatabaseHelper.DatabaseInitializer initializer) {
        this.appContext = context.getApplicationContext();
        this.helper = new DatabaseHelper(appContext, "MobileSecurityDb", initializer);
        this.encryption = EncryptionProvider.init(secretKey);
    }

    /**
     * initialize the store with a database initializer and an encryption passphrase
     * @param context
     * @param secretKey
     * @param initializer
     */
    public static void init(Context context, String secretKey, DatabaseHelper.DatabaseInitializer initializer) {
        // Must follow the assignment, because loadSeed reads through getInstance().
        instance = new EncryptedSettingsStore(context, secretKey, initializer);
        EncryptionProvider.loadSeed();
    }

    /**
     * initialize the store with a database initializer and the device's database salt as passphrase
     * @param context
     * @param initializer
     */
    public static void init(Context context, DatabaseHelper.DatabaseInitializer initializer) {
        init(context, DeviceIdentity.getDatabaseSalt(context), initializer);
    }

    public static synchronized EncryptedSettingsStore getInstance() {
        if (instance == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }
        return instance;
    }

    /**
     * database is set only by getWritableDatabase, so this needs one earlier call to that method.
     */
    public synchronized boolean isOpen() {
        return database.isOpen();
    }

    /**
     * Plain insert with no update first, so a repeated property adds a second row. getString reads
     * the first row returned.
     */
    public static void insertEncrypted(SQLiteDatabase db, TableSchema tableSchema, String property, String value) {
        insertEncrypted(db, tableSchema, property, value, true);
    }

    /**
     * inserts an encrypted or unencrypted row into the settings db
     * @param database
     * @param tableSchema
     * @param property
     * @param value
     * @param encrypt
     */
    public static void insertEncrypted(SQLiteDatabase database, TableSchema tableSchema, String property, String value, boolean encrypt) {

        String encryptedValue = value;
        if (encrypt) {
            // The property name also seeds the IV, so the row decrypts only when read under the
            // same name.
            encryptedValue = EncryptionProvider.getInstance().encrypt(value, property);
        }
        ContentValues cValues = new ContentValues();
        cValues.put(tableSchema.getKeyColumn(), property);
        cValues.put(tableSchema.getValueColumn(), encryptedValue);
        database.insert(tableSchema.getTableName(), null, cValues);
    }

    @Override
    protected void finalize() throws Throwable {
        if (database != null)
            database.close();
        super.finalize();
    }

    public SQLiteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Get boolean settings from the database.
     * <p/>
     * It tries to decrypt the value for provided name.
     * <p/>
     * The value counts as true only if it equals "true", ignoring case.
     *
     * @param property     The name of the setting to return
     * @param defaultValue The value to return if the setting is not found
     * @return The setting with the given name or defaultValue
     */
    public boolean getBoolean(final String property, TableSchema tableSchema, boolean defaultValue) {
        // The default round-trips as "true" or "false". Any stored text other than "true",
        // ignoring case, reads as false.
        String value = getString(property, tableSchema, String.valueOf(defaultValue));
        return value.equalsIgnoreCase(String.valueOf(true));
    }

    /**
     * Get a setting from the database.
     * <p/>
     * It tries to decrypt the value for provided name
     *
     * @param property     The name of the setting to return
     * @param defaultValue The value to return if the setting is not found
     * @return The setting with the given name or defaultValue
     */
    public String getString(final String property, TableSchema tableSchema, String defaultValue) {
        if (tableSchema != null) {

            Cursor c = null;
            String value = null;
            try {
                // The key is bound as a selection argument. String.valueOf turns a null property
                // into "null".
                c = getWritableDatabase().query(tableSchema.getTableName(), new String[]{tableSchema.getKeyColumn(),
                                tableSchema.getValueColumn()},
                        tableSchema.getKeyColumn() + "=?", new String[]{String.valueOf(property)},
                        null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        value = c.getString(c.getColumnIndex(tableSchema.getValueColumn()));
                        // The seed row is returned as stored. Any other value that fails to
                        // decrypt broadcasts a reset, and the default is returned.
                        if (!"settingRegisteredPath".equals(property) && value != null) {
                            value = EncryptionProvider.getInstance().decrypt(value, property);
                            if (value == null) {

                                resetApp();

                            }
                        }
                    }
                }
            } catch (SQLiteException e) {
            }
            if (c != null) {
                c.close();
            }
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    /**
     * Store a {@code boolean} {@code value} as {@link String} for {@code setting} in database
     *
     * @param setting The name of the setting
     * @param value   The boolean setting
     * @param schema  The basics for the settings storage
     * @return Number of rows affected
     * @see #putString(String, String, TableSchema)
     */
    public int putBoolean(final String setting, boolean value, TableSchema schema) {
        return putString(setting, String.valueOf(value), schema);
    }

    /**
     * Store setting in a database, encrypting the {@code value} with the setting name
     *
     * @param setting The name of the setting
     * @param value   The string setting
     * @param schema  The basics for the settings storage
     * @return Number of rows affected
     */
    public int putString(final String setting, String value, TableSchema schema) {
        // Null setting or schema is rejected. A null value is stored as the encryption of "".
        if (setting == null || schema == null) {
            throw new IllegalArgumentException();
        }

        ContentValues values = new ContentValues();
        int results = 0;
        values.put(schema.getKeyColumn(), setting);
        values.put(schema.getValueColumn(), EncryptionProvider.getInstance().encrypt(value, setting));
        try {
            // Update first, and insert only when no row matched, so each setting keeps one row.
            // Returns 1 for a successful insert, and 0 when insert gives -1 or SQLite throws.
            results = getWritableDatabase().update(schema.getTableName(), values, schema.getKeyColumn() + "=?", new String[]{setting});
            if (results == 0) {
                results = getWritableDatabase().insert(schema.getTableName(), null, values) == -1 ? 0 : 1;
            }

        } catch (SQLiteException e) {
        }
        return results;
    }


    /**
     * Local broadcast, so only receivers in this process get the reset action.
     */
    private void resetApp()
    {
        Intent intent = new Intent("com.brarilia.common.RESET_APP");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
