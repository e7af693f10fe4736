/*
 * Request body for generateResetPinCode: a RequestParams holding the device uid, the device id and
 * the stored app id, with no other data.
 */
package com.brarilia.applockplus.web.models;

import android.content.Context;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.model.RequestParams;
import com.brarilia.common.id.DeviceIdentity;

public class GeneratePinResetCodeRequest {

    private final RequestParams id;

    public GeneratePinResetCodeRequest(Context context) {
        id = new RequestParams();
        id.setUid(DeviceIdentity.getDeviceId(context));
        id.setDeviceId();
        id.setAppId(AppPrefs.getAppId(context));
    }
}
