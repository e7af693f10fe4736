/*
 * Reacts to package removal broadcasts. It skips removals that are part of an update and packages
 * outside the com.brarilia. prefix, then calls the onAppRemoved hook. That hook does nothing here,
 * and subclasses can override it.
 */
package com.brarilia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // The data URI has the form package:<name>, so the scheme-specific part is the bare
            // package name.
            String pkgName = intent.getData().getEncodedSchemeSpecificPart();
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (!isReplacing && pkgName.startsWith("com.brarilia.")) {
                JSONObject json = new JSONObject();
                try {
                    // The label is that of this app, not the removed one. onAppRemoved runs only
                    // if both put calls finish without a JSONException.
                    json.put("source", getAppLabel(context));
                    json.put("apk", pkgName);
                    onAppRemoved(context, pkgName);
                }
                catch (JSONException e) {
                }
            }
        }
    }

    private String getAppLabel(final Context context) {
        final ApplicationInfo ai = context.getApplicationInfo();
        return ai.loadLabel(context.getPackageManager()).toString();
    }

    protected void onAppRemoved(Context context, final String pkgName) {}
}
