/*
 * Static facade over two settings stores that share one key/value table, choosing the store again
 * on every call. The typed accessors are thin wrappers over getSetting and putSetting, with fixed
 * property names and an empty-string default. Licenses are kept as one Gson JSON string.
 * createTable builds the table from the names in SETTINGS_TABLE, and clearSettings removes rows
 * but keeps the table itself.
 */
package com.brarilia.common.storage;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.events.LicenseList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides static getters/setters for accessing settings values. The binary settings store
 * is used if it has been initialized, the encrypted settings store otherwise.
 *
 */
public class CommonSettings
{
    /**
     * Shared by both stores and createTable. onUpgrade does nothing, so renaming here changes only
     * freshly created databases.
     */
    protected static final TableSchema SETTINGS_TABLE = new TableSchema() {
        @Override
        public String getTableName() {
            return "settings";
        }

        @Override
        public String getKeyColumn() {
            return "settingName";
        }

        @Override
        public String getValueColumn() {
            return "settingValue";
        }
    };

    /**
     * Returns false instead of throwing when no store is initialized or the database was never
     * opened.
     */
    public static boolean isDatabaseOpen()
    {
        boolean open = false;
        try
        {
            // The store is chosen on every call, so a binary store that is initialized later takes
            // over from that point on.
            open = BinarySettingsStore.isInitialized() ?
                        BinarySettingsStore.getInstance().isOpen() :
                        EncryptedSettingsStore.getInstance().isOpen();
        }
        catch (RuntimeException e)
        {

        }
        return open;
    }

    /**
     * Puts the setting value into whichever store is initialized
     *
     * @param property the setting property identifier
     * @param value the setting property value
     * @return the number of affected rows
     */
    public static int putSetting(final String property, String value)
    {
        // The binary store wins once initialized. Otherwise EncryptedSettingsStore.getInstance
        // throws if it was not initialized either.
        return BinarySettingsStore.isInitialized() ? BinarySettingsStore.getInstance().putString(property, value, SETTINGS_TABLE) :
                EncryptedSettingsStore.getInstance().putString(property, value, SETTINGS_TABLE);
    }

    /**
     * Gets the setting property from whichever store is initialized
     *
     * @param property the setting property name
     * @param defaultValue the default value to use if property is not available
     * @return the property value
     */
    public static String getSetting(final String property, String defaultValue)
    {
        // Makes the same choice as putSetting, so a read goes to the store that a write made at
        // the same moment would reach.
        return BinarySettingsStore.isInitialized() ? BinarySettingsStore.getInstance().getString(property, SETTINGS_TABLE, defaultValue) :
                EncryptedSettingsStore.getInstance().getString(property, SETTINGS_TABLE, defaultValue);
    }

    /**
     * Binary store only, and throws when it is not initialized.
     */
    public static byte[] getKeys()
    {
        return BinarySettingsStore.getInstance().getKeys();
    }

    public static void putKeys(byte[] value)
    {
        // Like getKeys, this goes past the encrypted store, so it throws unless the binary store
        // is initialized.
        BinarySettingsStore.getInstance().putKeys(value);
    }
    /*
        +++ Property setters and getters for Settings on EncryptedSettingsStore and BinarySettingsStore
     */

    /**
     * Return the current id for the device registered at the server
     *
     */
    public static String getRegisteredServerDeviceId()
    {
        // Returns "" when nothing is stored, and callers cannot tell that apart from a stored
        // empty id.
        return getSetting("settingRegisteredServerDeviceId", "");
    }

    /**
     * Sets the current id for the device registered at the server
     *
     */
    public static void setRegisteredServerDeviceId(String id)
    {
        // The affected-row count from putSetting is discarded.
        putSetting("settingRegisteredServerDeviceId", id);
    }

    /**
     * Returns the currently registered GCM id
     *
     */
    public static String getGcmId()
    {
        // The GCM id uses the same empty-string default, so "" also means no registration id yet.
        return getSetting("settingGCMId", "");
    }

    /**
     * updates the GCM id
     *
     */
    public static void setGcmId(String id)
    {
        putSetting("settingGCMId", id);
    }

    public static void setUserProfile(String userProfile) {
        putSetting("settingUserProfile", userProfile);
    }

    public static String getUserProfile() {
        return getSetting("settingUserProfile", "");
    }

    /**
     * Stored as Gson JSON of a LicenseList, so getLicenses must parse the same wrapper type.
     */
    public static void setLicenses(List<License> importDominoLicenses) {
        LicenseList data = new LicenseList(importDominoLicenses);
        Gson gson = new Gson();

        // The whole list becomes one string, so every call replaces the stored licenses instead of
        // merging with them.
        String json = gson.toJson(data);
        putSetting("settingLicenses", json);
    }

    public static List<License> getLicenses() {
        // Stays an empty list when nothing was stored, so callers can iterate over it in that case
        // without a null check.
        List<License> result = new ArrayList<>();
        // Read through getSetting, so it comes from whichever store is active now.
        String imports = getSetting("settingLicenses", "");
        Gson gson = new Gson();

        // A missing or empty setting returns an empty ArrayList. Otherwise it returns the list
        // from the parsed LicenseList.
        if (!TextUtils.isEmpty(imports)) {
            LicenseList data = gson.fromJson(imports, LicenseList.class);
            result = data.getLicenses();
        }
        return result;
    }

    /**
     * deletes all settings - the settings table remains untouched for future use
     *
     */
    public static void clearSettings() {
        // Deletes every row, the "settingKeys" row too, but the encrypted store's
        // "settingRegisteredPath" seed row: the settings' key is made from it, so what is written
        // after the wipe can still be read at the next start.
        if (BinarySettingsStore.isInitialized()) {
            // A null where-clause and null arguments delete every row of the table.
            BinarySettingsStore.getInstance().getWritableDatabase().delete(SETTINGS_TABLE.getTableName(), null, null);
        } else {
            // The key name is bound to the ? placeholder rather than spliced into the SQL, and
            // rows with any other key are deleted.
            EncryptedSettingsStore.getInstance().getWritableDatabase().delete(SETTINGS_TABLE.getTableName(),
                    SETTINGS_TABLE.getKeyColumn() + " != ?", new String[]{"settingRegisteredPath"});
        }
    }


    /*
    +++ Database initialization
    */

    /**
     * creates the settings table for given {@code database}
     *
     * @param database the current Android sqlite database
     */
    public static void createTable(SQLiteDatabase database) {
        // The value column is a blob so it can hold hex text or raw encrypted bytes. NOT NULL
        // makes SQLite reject rows with a null value.
        String sql = "create table " + SETTINGS_TABLE.getTableName() + " (" +
                     SETTINGS_TABLE.getKeyColumn() + " text not null, " +
                     SETTINGS_TABLE.getValueColumn() + " blob not null);";
       // Uses execSQL because CREATE TABLE returns no rows. It throws if a settings table already
       // exists, so this belongs only in the step that creates a database.
       database.execSQL(sql);

    }

}
