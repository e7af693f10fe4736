package com.brarilia.applockplus;

import android.content.Context;

import com.brarilia.common.PackageRemovedReceiver;

/**
 * Only the removal of com.brarilia.android matters; removals of all other packages are ignored.
 */
public class CustomBrariliaUninstallReceiver extends PackageRemovedReceiver {
	
	@Override
	protected void onAppRemoved(Context context, String packageName) {
		if ("com.brarilia.android".equals(packageName)) {
			if (AppPrefs.isIconHidden(context)) {
				// the icon was hidden, make it show again
				ApplockApp.setIconHidden(context, false);
			}
		}
	}
}
