/*
 * Builds a tracking id from a prefix, the registered server device id and the SHA-1 of the device
 * id.
 */
package com.brarilia.common.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.storage.CommonSettings;

public class TrackingIds {
	public static String buildTrackingId(Context context, String trackingPrefix) {
		if (!TextUtils.isEmpty(trackingPrefix)) {
			String deviceId = DeviceIdentity.getDeviceId(context);
			if (!TextUtils.isEmpty(deviceId)) {
				return formatTrackingId(trackingPrefix, deviceId,
						CommonSettings.getRegisteredServerDeviceId());
			}
		}
		return null;
	}

    public static String formatTrackingId(String trackingPrefix, String deviceId, String deviceRegisterId){
        // The format is a-prefix-registerId-hash: prefix "app" and register id "42" give
        // "a-app-42-" followed by 40 hex characters.
        return String.format("a-%s-%s-%s", trackingPrefix, deviceRegisterId, Digests.sha1Hash(deviceId));
    }
}
