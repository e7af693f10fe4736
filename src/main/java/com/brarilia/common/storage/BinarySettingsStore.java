package com.brarilia.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;

import com.brarilia.common.preferences.Digests;
import com.brarilia.common.security.new_aes.AesEncryptor;

/**
 * Provides secure access to the settings in the local Android SQLite
 * Database.
 *
 */
public class BinarySettingsStore {
    private static final String TAG = BinarySettingsStore.class.getSimpleName();

    private static BinarySettingsStore instance;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private Context appContext;
    private AesEncryptor aesCipher;

    /**
     * CommonSettings uses this to choose this store over EncryptedSettingsStore.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized BinarySettingsStore getInstance() {
        if (instance == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }
        return instance;
    }

    public synchronized boolean isOpen() {
        return database.isOpen();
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
     * Get a setting from the database.
     * <p/>
     * It tries to decrypt the value for provided name
     *
     * @param setting      The name of the setting to return
     * @param defaultValue The value to return if the setting is not found
     * @return The setting with the given name, null if it cannot be decrypted, or defaultValue
     */
    public String getString(String setting, TableSchema schema, String defaultValue) {
        if (schema != null) {
            // Rows are keyed by Digests.sha512Hash of the name, so reads and writes must hash the
            // same name the same way.
            String hashedSetting = Digests.sha512Hash(setting);

            Cursor c = null;
            try {
                c = getWritableDatabase().query(schema.getTableName(), new String[]{schema.getKeyColumn(),
                                schema.getValueColumn()},
                        schema.getKeyColumn() + "='" + hashedSetting + "'", null,
                        null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        byte[] rawValue = c.getBlob(c.getColumnIndex(schema.getValueColumn()));
                        // Blobs of 7 bytes or fewer are skipped and the default is returned. If
                        // decryption yields null, a reset is broadcast and null is returned
                        // instead of the default.
                        if (rawValue != null && rawValue.length > 7) {
                            defaultValue = aesCipher.decrypt(rawValue);
                            if (defaultValue == null) {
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
        }
        return defaultValue;
    }

    /**
     * Get a raw byteArray as key from the database.
     *
     * @return The key as byteArray
     */
    public byte[] getKeys() {
        // This row lives in the fixed "settings" table under the hashed name "settingKeys",
        // outside any TableSchema.
        String hashedsetting = Digests.sha512Hash("settingKeys");


        Cursor c = null;
        byte[] value = null;
        try {
            c = getWritableDatabase().query("settings", new String[]{"settingName",
                            "settingValue"},
                    "settingName" + "='" + hashedsetting + "'", null,
                    null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    value = c.getBlob(c.getColumnIndex("settingValue"));

                }
            }
        } catch (SQLiteException e) {
        }
        if (c != null) {
            c.close();
        }
        return value;
    }

    /**
     * Store setting in a database, encrypting the {@code value}
     * <p/>
     * the key will be stored as hash
     *
     * @param setting The name of the setting
     * @param value   The string setting
     * @param schema  The basics for the settings storage
     * @return Number of rows affected
     */
    public int putString(String setting, String value, TableSchema schema) {
        if (setting == null || schema == null) {
            throw new IllegalArgumentException();
        }

        String hashedSetting = Digests.sha512Hash(setting);

        ContentValues values = new ContentValues();
        int results = 0;
        values.put(schema.getKeyColumn(), hashedSetting);
        // The value column receives the bytes from aesCipher.
        byte[] encrypted = aesCipher.encrypt(value);
        values.put(schema.getValueColumn(), encrypted);
        try {
            // Same update-then-insert rule as EncryptedSettingsStore: one row per hashed name.
            results = getWritableDatabase().update(schema.getTableName(), values, schema.getKeyColumn() + "=?", new String[]{hashedSetting});
            if (results == 0) {
                results = getWritableDatabase().insert(schema.getTableName(), null, values) == -1 ? 0 : 1;
            }

        } catch (SQLiteException e) {
        }
        return results;
    }

    /**
     * Store a raw byteArray as key in a database.
     * <p/>
     * the key will be stored as hash
     *
     * @param keyStore byteArray to store
     * @return Number of rows affected
     */
    public int putKeys(byte[] keyStore) {
        // The bytes are stored as given, without passing through aesCipher.
        String hashedSetting = Digests.sha512Hash("settingKeys");
        ContentValues values = new ContentValues();
        int results = 0;
        values.put("settingName", hashedSetting);
        values.put("settingValue", keyStore);
        try {
            results = getWritableDatabase().update("settings", values, "settingName" + "=?", new String[]{hashedSetting});
            if (results == 0) {
                results = getWritableDatabase().insert("settings", null, values) == -1 ? 0 : 1;

            }

        } catch (SQLiteException e) {
        }
        return results;
    }

    /**
     * Same action string as EncryptedSettingsStore, so one receiver handles resets from either
     * store.
     */
    private void resetApp() {
        Intent intent = new Intent("com.brarilia.common.RESET_APP");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

}
