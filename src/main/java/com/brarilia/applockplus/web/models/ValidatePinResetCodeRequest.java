/*
 * Body for validateResetPinCode, holding the reset code and a RequestParams with uid, device id,
 * anonymous flag and app id.
 */
package com.brarilia.applockplus.web.models;

import android.content.Context;

import com.brarilia.common.AppPrefs;
import com.brarilia.common.backend.model.RequestParams;
import com.brarilia.common.id.DeviceIdentity;

public class ValidatePinResetCodeRequest {

    private final RequestParams id;
    private final String resetCode;

    public ValidatePinResetCodeRequest(Context context, String pinResetCode) {
        resetCode = pinResetCode;
        id = new RequestParams();
        id.setUid(DeviceIdentity.getDeviceId(context));
        id.setDeviceId();
        // This is the only request model in this code that reports the stored anonymous-user flag.
        id.setAnonymous(AppPrefs.isAnonymousUser(context));
        id.setAppId(AppPrefs.getAppId(context));
    }
}
