/*
 * Two checks on device identity, run with a plain Application so the app's own Application class
 * is never created. getDeviceId must not return the name-based UUID of "unknown", a value that
 * would be the same on every device with an unknown serial. The server's device-id response must
 * parse with Gson to the bare id string.
 */
package com.brarilia.common.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.brarilia.common.id.request.DeviceIdResponse;
import com.google.gson.Gson;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdentityTest {

    @Test
    public void unknownSerialGivesNoSharedId() {
        String id = DeviceIdentity.getDeviceId(RuntimeEnvironment.getApplication());
        // UUID.nameUUIDFromBytes is deterministic, so this is the exact id every such device would
        // share.
        assertNotEquals(UUID.nameUUIDFromBytes("unknown".getBytes()).toString(), id);
    }

    @Test
    public void serverDeviceIdComesWithoutJsonQuotes() {
        // The id is read from data.id and must come out as 9 without surrounding quote characters.
        assertEquals("9", new Gson().fromJson("{\"data\":{\"id\":\"9\"}}", DeviceIdResponse.class).getId());
    }
}
