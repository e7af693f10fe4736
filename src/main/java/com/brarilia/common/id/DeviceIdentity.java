package com.brarilia.common.id;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarilia.common.preferences.SharedPrefs;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Helper class to obtain the device's identifier.
 */
public class DeviceIdentity {
    private static final String TAG = DeviceIdentity.class.getSimpleName();

    /**
     * cached uid, might be an old id that is locally stored in prefs, or the hardware id
     */
    private static String cachedId = null;

    /**
     * Gets the device's id, used as an identifier for both the current device and user.
     * Important - this id can be the old device id, the old user id or the hardware id.
     */
    public static String getDeviceId(final Context context) {
        // The lock makes lookup and caching happen once when several threads ask at the same time.
        // clearIds resets the cache under the same lock.
        synchronized (DeviceIdentity.class) {
            if (TextUtils.isEmpty(cachedId)) {
                String oldId;
                // Legacy keys are checked in a fixed order: device_id, then pref_user_id, then
                // pref_device_id; the first non-empty one wins. A legacy id also makes sure a
                // hardware id exists and schedules the server update that later removes these
                // keys.
                if (SharedPrefs.hasPref(context, "device_id") && !TextUtils.isEmpty(oldId = SharedPrefs.getString(context, "device_id"))) {
                    cachedId = oldId;
                    loadHardwareId(context);
                    UpdateUIDService.scheduleUpdate(context);
                } else if (SharedPrefs.hasPref(context, "pref_user_id") && !TextUtils.isEmpty(oldId = SharedPrefs.getString(context, "pref_user_id"))) {
                    cachedId = oldId;
                    loadHardwareId(context);
                    UpdateUIDService.scheduleUpdate(context);
                } else if (SharedPrefs.hasPref(context, "pref_device_id") && !TextUtils.isEmpty(oldId = SharedPrefs.getString(context, "pref_device_id"))) {
                    cachedId = oldId;
                    loadHardwareId(context);
                    UpdateUIDService.scheduleUpdate(context);
                } else
                    cachedId = loadHardwareId(context);
            }
            return cachedId;
        }
    }

    /**
     * Returns the stored hardware id. On first use it generates one and persists it, so later
     * calls get the same value.
     */
    static String loadHardwareId(Context context) {
        String id = SharedPrefs.getString(context, "pref_hardware_id");
        if (TextUtils.isEmpty(id)) {
            IdWithType generated = generateIdentity(context);
            id = generated.id;
            storeHardwareId(context, id, generated.type);
        }
        return id;
    }

    /**
     * The salt is fixed the first time it is asked for and is never recomputed. Unlike
     * getDeviceId, pref_user_id is not considered here.
     */
    public static String getDatabaseSalt(Context context) {
        if (!SharedPrefs.hasPref(context, "pref_salt")) {
            // pick the salt once: old device_id, else pref_device_id, else the hardware id
            synchronized (DeviceIdentity.class) {
                String deviceId = SharedPrefs.getString(context, "device_id");
                String prefDeviceId = SharedPrefs.getString(context, "pref_device_id");
                if (!TextUtils.isEmpty(deviceId)) {
                    SharedPrefs.putString(context, "pref_salt", deviceId);
                } else if (!TextUtils.isEmpty(prefDeviceId)) {
                    SharedPrefs.putString(context, "pref_salt", prefDeviceId);
                } else {
                    SharedPrefs.putString(context, "pref_salt", loadHardwareId(context));
                }
            }
        }
        // loadHardwareId is evaluated on every call as the default argument, so it may generate
        // and store a hardware id.
        return SharedPrefs.getStringWithDefault(context, "pref_salt", loadHardwareId(context));
    }

    /**
     * Removes the legacy ids. The hardware id and pref_salt are kept, so the database salt
     * survives this call.
     */
    public static synchronized void clearIds(Context context) {
        SharedPrefs.removePref(context, "device_id");
        SharedPrefs.removePref(context, "pref_user_id");
        SharedPrefs.removePref(context, "pref_device_id");
        cachedId = null;
    }

    /**
     * @param context - app context
     * @param id      - unique identifier
     * @param type    - source the identifier was generated from
     */
    private static void storeHardwareId(final Context context, final String id, final String type) {
        SharedPrefs.putString(context, "pref_hardware_id", id);
        SharedPrefs.putString(context, "pref_hardware_id_type", type);
    }

    /**
     * Generates a device identifier, based on the android id or the serial code.
     * In case both fail, a new random uid will be generated
     * instead (which changes with application reinstalls)
     *
     * @return A device identifier together with its source type.
     */
    private static IdWithType generateIdentity(Context context) {
        // The serial is checked after the android id and overwrites it when usable, so a valid
        // serial takes precedence. Apps targeting API 26+ read Build.SERIAL as "unknown", which
        // would give every device the same id.
        String type = null;
        UUID uuid = null;
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Empty ids are rejected, and so are two fixed values.
            if (!TextUtils.isEmpty(androidId) &&
                    !"9774d56d682e549c".equals(androidId) &&
                    !"0000000000000000".equals(androidId)) {
                // This is a name-based UUID: the same android id always yields the same string.
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                type = "AndroidId";
            }
        } catch (UnsupportedEncodingException ignore) {
        }

        String serial = Build.SERIAL;
        try {
            if (!TextUtils.isEmpty(serial) && !"0000000000000000".equals(serial) && !Build.UNKNOWN.equals(serial)) {
                uuid = UUID.nameUUIDFromBytes(serial.getBytes("utf8"));
                type = "BuildSerial";
            }
        } catch (UnsupportedEncodingException ignore) {
        }

        if (uuid == null) {
            // Generate a random UID if neither id is usable. It will change with reinstalls.
            uuid = UUID.randomUUID();
            type = "RandomUuid";
        }

        // The id is the 36-character UUID string form.
        return new IdWithType(uuid.toString(), type);
    }

    private static class IdWithType {
        public String id;
        public String type;

        public IdWithType(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

}
