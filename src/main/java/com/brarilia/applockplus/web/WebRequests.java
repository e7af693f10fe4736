/*
 * Builds backend calls for pin reset, app status sync, GCM key update and logout. Each method
 * wraps a model from the models package in a JsonRequest aimed at BackendConfig.ssldUrl plus an
 * endpoint name, and adds it to the queue from SingletonRequestQueue. The methods return void, so
 * results reach the caller only through the success and error listeners. No state is kept between
 * calls, so the methods can be called in any order.
 */
package com.brarilia.applockplus.web;

import android.content.Context;

import com.android.volley.Response;
import com.brarilia.applockplus.web.models.AppInfoBackendModel;
import com.brarilia.applockplus.web.models.GeneratePinResetCodeRequest;
import com.brarilia.applockplus.web.models.LogoutPayload;
import com.brarilia.applockplus.web.models.SyncPayload;
import com.brarilia.applockplus.web.models.SyncResponse;
import com.brarilia.applockplus.web.models.UpdateRegKeyRequest;
import com.brarilia.applockplus.web.models.ValidatePinResetCodeRequest;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.backend.certs.JsonRequest;
import com.brarilia.common.backend.certs.SingletonRequestQueue;
import com.brarilia.common.backend.certs.StatusResponse;

import java.util.List;

public class WebRequests {
    @SuppressWarnings("UnusedDeclaration")
    private static String TAG = WebRequests.class.getSimpleName();

    /**
     * Validate reset pin code.
     */
    public static void validateResetPinCode(Context context, final String pinResetCode,
                                            Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        // pinResetCode goes into the model unchecked; a null or empty code is not rejected here.
        ValidatePinResetCodeRequest req = new ValidatePinResetCodeRequest(context, pinResetCode);
        String url = BackendConfig.ssldUrl + "validateResetPinCode";
        JsonRequest<StatusResponse> validateResetCode = new JsonRequest<>(url, req, StatusResponse.class, success, error);
        SingletonRequestQueue.getInstance(context).add(validateResetCode);
    }

    /**
     * Generate reset pin code starts the process for resetting the pin code.
     */
    public static void generateResetPinCode(Context context, Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        GeneratePinResetCodeRequest req = new GeneratePinResetCodeRequest(context);
        String url = BackendConfig.ssldUrl + "generateResetPinCode";
        JsonRequest<StatusResponse> generateResetCode = new JsonRequest<>(url, req, StatusResponse.class, success, error);
        SingletonRequestQueue.getInstance(context).add(generateResetCode);
    }

    /**
     * Web request to synchronize app locker status of the given applications.
     */
    public static void syncApps(Context context, List<AppInfoBackendModel> apps, Response.Listener<SyncResponse> success, Response.ErrorListener error) {
        SyncPayload syncReq = new SyncPayload(context, apps);
        String url = BackendConfig.ssldUrl + "appLockSync";
        // The response type is SyncResponse rather than StatusResponse, so success also gets the
        // apps field of the reply through getApps.
        JsonRequest<SyncResponse> syncApps = new JsonRequest<>(url, syncReq, SyncResponse.class, success, error);
        SingletonRequestQueue.getInstance(context).add(syncApps);
    }

    /**
     * Web request to update GCM registration id on our backend.
     *
     * @param regId - GCM registration id
     */
    public static void updateRegKey(Context context, String regId, Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        UpdateRegKeyRequest regKeyReq = new UpdateRegKeyRequest(context, regId);
        String url = BackendConfig.ssldUrl + "updateRegKey";
        // This is the only call in this file that passes 3000, 3 and 2.0f to JsonRequest.
        // AccountApi.sendRegistrationIdToServer posts to the same updateRegKey endpoint with the
        // same three values, but with a ProfileModel payload.
        JsonRequest<StatusResponse> regKeyRes = new JsonRequest<>(url, regKeyReq, StatusResponse.class, success, error, 3000, 3, 2.0f);
        SingletonRequestQueue.getInstance(context).add(regKeyRes);
    }

    /**
     * Convenience overload: it passes a null payload, so the other overload builds a fresh
     * LogoutPayload from context.
     */
    public static void logout(Context context, Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        logout(context, null, success, error);
    }

    public static void logout(Context context, final LogoutPayload payload, Response.Listener<StatusResponse> success, Response.ErrorListener error) {
        String url = BackendConfig.ssldUrl + "logout";
        // A caller-supplied payload is used as is. Only when it is null is a LogoutPayload built
        // here, reading the device id and app id at the time of the call.
        JsonRequest<StatusResponse> logoutReq = new JsonRequest<>(url, payload != null
                ? payload
                : new LogoutPayload(context), StatusResponse.class, success, error);
        SingletonRequestQueue.getInstance(context).add(logoutReq);
    }
}
