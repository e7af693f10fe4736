/*
 * Dispatches GCM push commands, accepting only messages that carry a commandId. A "requestCommand"
 * carries the real command name inside its params JSON and runs it with no params; any other
 * command runs directly with its params. Commands cover a licence update, an app-list sync, and
 * managing, logout and wiping data, the last two only while managed. Unknown names are ignored.
 */
package com.brarilia.applockplus.services;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.common.licensing.LicenseManager;
import com.brarilia.common.licensing.models.ServerMessage;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageListenerService extends GcmListenerService {

    private static final String TAG = GcmMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String command = data.getString("command");
        String commandId = data.getString("commandId");
        String params = data.getString("params");

        if (!TextUtils.isEmpty(commandId)) {
            if (isRequestCommand(command)) {
                try {
                    // A null params becomes "", which JSONObject rejects. getString also throws
                    // when "command" is missing, and either exception ends in the empty catch
                    // below.
                    JSONObject paramsJson = new JSONObject(params == null ? "" : params);
                    handleCommand(paramsJson.getString("command"), null);
                } catch (JSONException e) {
                    // Missing or malformed params drop the message.
                }
            } else {
                handleCommand(command, params);
            }
        }
    }

    private boolean isRequestCommand(String command) {
        return "requestCommand".equalsIgnoreCase(command);
    }

    private void handleCommand(String command, String params) {
        // Matching ignores case. A null command matches no branch because equalsIgnoreCase(null)
        // is false.
        if ("send".equalsIgnoreCase(command)) {

            // Without params (a requestCommand) there is no licence id, and updateLicense sends nothing.
            ServerMessage serverMessage = new Gson().fromJson(params, ServerMessage.class);
            LicenseManager.updateLicense(ApplockApp.getInstance(), "aplp0",
                    serverMessage == null ? null : serverMessage.getPayloadId());

        } else if ("appLockSync".equalsIgnoreCase(command)) {
            SyncAppListService.start(this);
        } else if ("manage".equalsIgnoreCase(command)) {
            UpdateManageStatusService.startManage(this);
        } else if ("logout".equalsIgnoreCase(command) && ManagedState.isManagedState()) {
            UpdateManageStatusService.startUnmanage(this);
        } else if ("wipe_data".equalsIgnoreCase(command) && ManagedState.isManagedState()) {
            UpdateManageStatusService.startWipeData(this);
        }
    }
}
