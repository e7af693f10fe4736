/*
 * Checks that EncryptedSettingsStore keeps rows across a reopen. The first init runs the
 * initializer, which writes an encrypted row straight into the settings table while the database
 * is being created; CommonSettings then reads it back and writes a second value. A second init
 * with the same salt and no initializer stands for a restart, and both values must still read
 * back.
 */
package com.brarilia.common.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedSettingsStoreTest {

    @Test
    public void rowsWrittenWhileCreatingTheDatabaseAndLaterReadBackAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        EncryptedSettingsStore.init(app, "salt", new DatabaseHelper.DatabaseInitializer() {
            @Override
            public void initialize(SQLiteDatabase database) {
                // The key must be the one getGcmId reads, since the assertion below reads the
                // value back through CommonSettings.
                EncryptedSettingsStore.insertEncrypted(database, CommonSettings.SETTINGS_TABLE, "settingGCMId", "first");
            }
        });
        assertEquals("first", CommonSettings.getGcmId());
        CommonSettings.setRegisteredServerDeviceId("42");

        // Same salt, no initializer: the database already exists, so only the rows written earlier
        // can satisfy the assertions.
        EncryptedSettingsStore.init(app, "salt", null);

        assertEquals("first", CommonSettings.getGcmId());
        assertEquals("42", CommonSettings.getRegisteredServerDeviceId());
    }
}
