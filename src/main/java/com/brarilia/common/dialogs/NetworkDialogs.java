/*
 * Convenience prompts for a missing network, each delegating to showNetworkSettingsDialog, which
 * builds a dialog with a Cancel button and a settings button that opens the system settings
 * screen.
 */
package com.brarilia.common.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brarilia.common.R;

public class NetworkDialogs
{
    private static final String logTag = NetworkDialogs.class.getName();

    public static void showEnableNetworkPrompt(final FragmentActivity activity)
    {
        showNoNetworkDialog(activity, R.string.PleaseEnableNetwork);
    }

    public static void showNoNetworkDialog(final FragmentActivity activity, final int msgResId)
    {
        showNetworkSettingsDialog(activity, R.string.NoNetworkAvailable, msgResId);
    }

    public static void showNetworkSettingsDialog(final FragmentActivity activity, final int titleResId, final int msgResId)
    {
        // The listener runs before onClick dismisses the dialog, so the settings screen opens and
        // the dialog closes.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        };

        // Cancel has no listener and only closes the dialog.
        new BrariliaDialog.Builder(activity).setTitle(titleResId).setMessage(msgResId)
                .setNegativeButton(R.string.Cancel)
                .setPositiveButton(R.string.goto_settings, R.drawable.settings_icon, listener)
                .show(activity.getSupportFragmentManager());
    }
}
