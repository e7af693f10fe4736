/*
 * Re-enables the changelog through ChangelogDialog for every broadcast it receives; the intent's
 * action is not checked.
 */
package com.brarilia.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarilia.common.preferences.ChangelogDialog;

public class AppUpdatedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		ChangelogDialog.enableChangelog(context);
	}
}
