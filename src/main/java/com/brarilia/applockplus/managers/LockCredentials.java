package com.brarilia.applockplus.managers;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarilia.common.preferences.Digests;
import com.brarilia.common.storage.EncryptedSettingsStore;
import com.brarilia.common.storage.TableSchema;

/**
 * Keeps PIN and password as salted hashes, plus the salt and the managed flag, in the
 * settingsAppLock table of EncryptedSettingsStore.
 */
public class LockCredentials {

	private static final String logTag = LockCredentials.class.getSimpleName();

	/**
	 * These table and column names must match the SQL in createSettingsTable.
	 */
	private static TableSchema settingsStore = new TableSchema() {

		@Override
		public String getTableName() {
			return "settingsAppLock";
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
	 * Hashed with the current salt, which is created on first use if none is stored.
	 */
	public static void setPin(String pin) {
		if (TextUtils.isEmpty(pin)) {
			throw new IllegalArgumentException("An empty/null pin is not permissible");
		}

		final String hashedPin = hashCredential(pin);

		EncryptedSettingsStore.getInstance().putString(
				"settingPinLock", hashedPin, settingsStore);
	}

	public static String getPin() {
		return EncryptedSettingsStore.getInstance().getString(
				"settingPinLock", settingsStore, "");
	}

	/**
	 * An empty stored value means no PIN. It is also the default written by createSettingsTable.
	 */
	public static boolean hasPin() {
		return getPin().length() > 0;
	}

	public static boolean checkPin(String pin) {
		// Only matches a hash made with the same salt, so replacing the salt stops every stored
		// credential from matching.
		return hashCredential(pin).equals(getPin());
	}

	public static void setPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException(
					"An empty/null password is not permissible");
		}

		final String hashedPass = hashCredential(password);

		EncryptedSettingsStore.getInstance().putString(
				"settingPasswordLock", hashedPass, settingsStore);
	}

	public static String getPassword() {
		return EncryptedSettingsStore.getInstance().getString(
				"settingPasswordLock", settingsStore, "");
	}

	public static boolean hasPassword() {
		return getPassword().length() > 0;
	}

	public static boolean checkPassword(String password) {
		return hashCredential(password).equals(getPassword());
	}

	private static String hashCredential(String value) {
		return Digests.sha256Hash(value, getSalt());
	}

	/**
	 * An empty value means no salt yet. A random hex salt is generated and persisted on that first
	 * call, and later calls return it unchanged.
	 */
	public static String getSalt() {
		String salt = EncryptedSettingsStore.getInstance().getString(
				"settingSalt", settingsStore, "");
		if (salt.equals("")) {
			salt = Digests.randomHex();
			EncryptedSettingsStore.getInstance().putString(
					"settingSalt", salt, settingsStore);
		}

		return salt;
	}

	/**
	 * Will update the PIN in the settings store with the supplied hash
	 * @param hashPin
	 */
	public static void storePinHash(String hashPin) {
		EncryptedSettingsStore.getInstance().putString(
				"settingPinLock", hashPin, settingsStore);
	}

	/**
	 * Will update the Password in the settings store with the supplied hash
	 * @param hashPass
	 */
	public static void storePasswordHash(String hashPass) {

		EncryptedSettingsStore.getInstance().putString(
				"settingPasswordLock", hashPass, settingsStore);
	}

	/**
	 * Will set the SALT property in the settings store to the supplied value
	 * @param saltString The new salt value
	 */
	public static void setSalt(String saltString) {
		EncryptedSettingsStore.getInstance().putString(
				"settingSalt", saltString, settingsStore);
	}

	/**
	 * Persists the managed flag
	 * @param isManaged
	 */
	public static void setManaged(boolean isManaged) {

		EncryptedSettingsStore.getInstance()
				.putBoolean("is_managed", isManaged, settingsStore);
	}

	/**
	 * Returns false when never set.
	 */
	public static boolean isManaged() {
		return EncryptedSettingsStore.getInstance().getBoolean(
				"is_managed", settingsStore, false);
	}

	/**
	 * Creates the settings table within the database
	 * @param db The database used to create the table in
	 */
	public static void createSettingsTable(SQLiteDatabase db) {
		db.execSQL("create table if not exists settingsAppLock"
				+ " (" + "settingName" + " text not null, "
				+ "settingValue" + " text not null);"
		);
		// insert default settings
		// PIN
		EncryptedSettingsStore.insertEncrypted(db, settingsStore
				, "settingPinLock", "");
		// Password
		EncryptedSettingsStore.insertEncrypted(db, settingsStore
				, "settingPasswordLock", "");
		// Salt
		EncryptedSettingsStore.insertEncrypted(db, settingsStore
				, "settingSalt", "");
	}

	/**
	 * Wipe all settings information from the store
	 */
	public static void clearSettings() {

		// The salt goes too, so the next hash generates a new one. All getters return their
		// defaults afterwards.
		final SQLiteDatabase db = EncryptedSettingsStore.getInstance().getWritableDatabase();
		db.delete("settingsAppLock", null, null);
	}

}
