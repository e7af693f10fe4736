package com.brarilia.applockplus.managers;

import android.content.Context;

import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.utils.TrackingEvents;

public class ManagedState {

	private static String logTag = ManagedState.class.getSimpleName();

	/**
	 * Null means the flag has not been read from LockCredentials yet.
	 */
	private static Boolean managed = null;

	/**
	 * Loads the managed flag from the {@link LockCredentials} once
	 */
	public static void initManaged() {
		if (managed == null) {
			managed = LockCredentials.isManaged();
		}
	}

	/**
	 * Reads storage once. Later writes that skip setManagedState are not seen.
	 */
	public static boolean isManagedState() {
		if (managed == null) {
			initManaged();
		}
		return managed;
	}

	/**
	 * The mode-0 self rule goes through saveAppInfo, which replaces any cached self rule,
	 * including the class path and exclusions added by addSelfApp.
	 */
	public static void setManagedState(Context context, boolean isManaged) {
		/**
		 * Update the cached managed boolean first
		 */
		managed = isManaged;
		/**
		 * Write the boolean value to persistant storage
		 */
		LockCredentials.setManaged(isManaged);
		/**
		 * Save an allowed rule for this app's own package
		 */
		LockedAppManager.saveAppInfo(new PackageLockRule(context.getPackageName(),
				0));
		/**
		 * Only if the managed state is activated, the details get send.
		 */
		if (isManaged) {
			TrackingEvents.reportManagedAccepted(true);
		}
	}
}
