/*
 * Holds an in-memory map of per-package lock rules, loaded from LockDao by loadCache or lazily by
 * the getters. Most mutators update the map and then LockDao, but lockAllApps, lockApp, unlockApp,
 * unlockSettings, unlockPlayStore and unlockSelf change cached rules only. Only saveAppInfo,
 * addApps and addGroup post a RulesChangedEvent on EventBus. Most methods read lockedApps
 * directly, so loadCache or a getter must run first. Small settings live in SharedPrefs, while the
 * suspended flag lives only in memory.
 */
package com.brarilia.applockplus.managers;

import android.content.Context;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.activities.ALCreatePasswordActivity;
import com.brarilia.applockplus.activities.ALCreatePinActivity;
import com.brarilia.applockplus.activities.ALLockScreenActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaEmailActivity;
import com.brarilia.applockplus.activities.ALRecoverPinViaPassActivity;
import com.brarilia.applockplus.activities.ActivityMain;
import com.brarilia.applockplus.activities.LockInstalledPackageActivity;
import com.brarilia.applockplus.activities.ManagedLockScreen;
import com.brarilia.applockplus.activities.SplashActivity;
import com.brarilia.applockplus.data.ALLockedAppInfo;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.db.LockDao;
import com.brarilia.applockplus.state.RulesChangedEvent;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.common.preferences.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class LockedAppManager {

	private static final String logTag = LockedAppManager.class.getSimpleName();

	/**
	 * Cache of the lock rules, keyed by package name
	 */
	private static HashMap<String, PackageLockRule> lockedApps;

	/**
	 * Class names used for locked app info objects
	 */
	private static final List<String> sensitiveClassNames = new ArrayList<String>() {
		{
			add(ALLockedAppInfo.class.getName());
			add("com.brarilia.applock.b.d");
		}
	};

	/**
	 * SharedPrefs key to store the value if the locked apps should be relocked
	 * when the screen goes off
	 */
	public static final String LOCK_APPS_ON_SCREEN_OFF_KEY = "lock_apps_on_screen_off";

	/**
	 * The stored value is the interval in minutes, read back with a default of 5.
	 */
	public static final String LOCK_OUT_INTERVAL = "lock_out_interval";

	private static final Class lockedAppInfoClass = ALLockedAppInfo.class;

	/**
	 * Both the master switch and completed setup are required.
	 */
	public static boolean isLockEnabled(Context context) {

		return AppPrefs.isMasterSwitchOn(context)
				&& AppPrefs.isSetupComplete(context);
	}

	/**
	 * Replaces the map unconditionally, discarding cached-only changes such as markUnlocked from
	 * unlockSettings.
	 */
	public static void loadCache() {
		lockedApps = LockDao.getInstance().getApplications();
	}

	public static void setLockAppsOnScreenOff(Context context, boolean value) {
		SharedPrefs.putBoolean(context, LOCK_APPS_ON_SCREEN_OFF_KEY, value);
	}

	/**
	 * Defaults to true when never set.
	 */
	public static boolean getLockAppsOnScreenOff(Context context) {
		return SharedPrefs.getBooleanWithDefault(context,
				LOCK_APPS_ON_SCREEN_OFF_KEY, true);
	}

	public static void setLockOutInterval(Context context, int intervalInMinutes) {
		SharedPrefs.putInt(context, LOCK_OUT_INTERVAL, intervalInMinutes);
	}

	public static int getLockOutInterval(Context context) {
		return SharedPrefs.getIntWithDefault(context, LOCK_OUT_INTERVAL, 5);
	}

	/**
	 * Retrieves the cached locked apps - if necessary, the persisted apps are
	 * loaded and then returned
	 * @return The map of all locked apps
	 */
	public static HashMap<String, PackageLockRule> getLockedApps() {
		// Returns the live map, not a copy.
		if (lockedApps == null) {
			lockedApps = LockDao.getInstance().getApplications();
		}
		return lockedApps;
	}

	/**
	 * Retrieves the lock info object of a given app
	 * @param packageName - The package name of the app
	 * @return the corresponding lock info object
	 */
	public static PackageLockRule getLockedAppInfo(String packageName) {
		if (lockedApps == null) {
			lockedApps = LockDao.getInstance().getApplications();
		}
		return lockedApps.get(packageName);
	}

	/**
	 * Held only in memory, so it is false again after the process restarts.
	 */
	private static boolean suspended = false;

	/**
	 * @return the currently locked package name
	 */
	public static String getCurrentlyBlockedPackage(Context context) {

		return SharedPrefs.getString(context,
				"currently_blocked_app_package_name_key");
	}

	/**
	 * The stored id is what unlockCurrentApp later looks up.
	 */
	public static void setCurrentlyBlockedPackage(Context context,
			String packageName) {

		SharedPrefs.putString(context, "currently_blocked_app_package_name_key",
				packageName);
	}

	/**
	 * Looks up the package saved by setCurrentlyBlockedPackage. If no rule exists, nothing
	 * changes; otherwise the unlocked state is persisted.
	 */
	public static void unlockCurrentApp(Context context) {
		String currentLockedApp = getCurrentlyBlockedPackage(context);

		PackageLockRule lockApp = lockedApps.get(currentLockedApp);
		if (lockApp != null) {
			lockApp.markUnlocked();
			persistApp(lockApp);
		}
	}

	public static void setSuspended(boolean suspend) {
		suspended = suspend;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	public static void saveAppInfo(PackageLockRule packageLockRule) {
		// Whitelisted packages are never locked
		List<String> whitelist = Arrays.asList(whitelistedPackages);
		// Whitelisted ids are dropped silently: nothing is cached, saved or posted.
		if (!whitelist.contains(packageLockRule.getPackageId())) {
			// Any nonzero mode discards the rule's filters before saving.
			if (packageLockRule.getMode() != 0) {
				// Clear filters
				packageLockRule.clearFilters();
			}

			lockedApps.put(packageLockRule.getPackageId(), packageLockRule);

			persistApp(packageLockRule);

			// After a mode-0 rule matching the settings package is stored, addSettingsApp runs. It
			// adds its MODE_ALWAYS rule only when no entry is keyed "com.android.settings".
			if (packageLockRule.getMode() == 0 && packageLockRule
					.matchesPackage("com.android.settings")) {
				addSettingsApp();
			}
			// post a change event
			EventBus.getDefault().post(new RulesChangedEvent());
		}
	}

	/**
	 * Null or empty members leave the cache alone, but the DAO delete by group name still runs.
	 */
	public static void removeGroup(GroupLockRule group) {

		final ArrayList<String> groupItems = group.getMembers();
		if (groupItems != null && groupItems.size() > 0) {
			// Removes cache entries by member id, whatever group their cached rule belongs to,
			// while the store delete below goes by group label.
			lockedApps.keySet().removeAll(groupItems);
		}

		LockDao.getInstance().deleteApplicationsByGroup(group.getLabel());
	}

	/**
	 * packageIdList must be non-null; cache entries are removed first, then stored rows.
	 */
	public static void removeApps(ArrayList<String> packageIdList) {
		lockedApps.keySet().removeAll(packageIdList);
		LockDao.getInstance().deleteApplications(
				packageIdList.toArray(new String[packageIdList.size()]));
	}

	/**
	 * The event is posted before persisting, so listeners see the updated cache while the store
	 * may still lag. For a duplicate id, the last rule wins.
	 */
	public static void addApps(Collection<PackageLockRule> packagesInfo) {
		for (PackageLockRule info : packagesInfo) {
			lockedApps.put(info.getPackageId(), info);
		}

		// post a change event
		EventBus.getDefault().post(new RulesChangedEvent());

		persistApps(packagesInfo);

	}

	public static void addInstalledApps(Context context) {
		// Whitelisted packages are never locked
		final List<String> whitelist = Arrays.asList(whitelistedPackages);
		Collection<PackageLockRule> launchableApps = AppInfoUtils
				.getLaunchableApps(context);
		Collection<PackageLockRule> resultCollection = new ArrayList<PackageLockRule>();

		for (PackageLockRule app : launchableApps) {
			final String pkgName = app.getPackageId();
			// Packages already in the cache keep their rules, so existing settings survive; unlike
			// addApps, no change event is posted.
			if (!whitelist.contains(pkgName) && lockedApps.get(pkgName) == null) {
				lockedApps.put(app.getPackageId(), app);
				resultCollection.add(app);
			}
		}

		persistApps(resultCollection);

		// set flag
		AppPrefs.setAllAppsSaved(context);
	}

	public static void addGroup(GroupLockRule group) {

		final ArrayList<PackageLockRule> allLocks = new ArrayList<PackageLockRule>();

		for (String packageId : group.getMembers()) {
			// Each member gets a fresh rule tied to the group, replacing any rule the package had;
			// the label comes from AppInfoUtils.
			PackageLockRule lockRule = new PackageLockRule(packageId, group);
			lockRule.setPackageName(AppInfoUtils.getAppLabel(ApplockApp.getInstance(),
					packageId));
			lockedApps.put(packageId, lockRule);

			allLocks.add(lockRule);
		}

		// post a change event
		EventBus.getDefault().post(new RulesChangedEvent());

		// Persisted after the event is posted, as in addApps.
		persistApps(allLocks);

	}

	/**
	 * Cancels the idle timer of the app if it is unlocked
	 */
	public static void unlockApp(String packageName) {
		// Only an unlocked rule has its idle timer cancelled; nothing is persisted.
		PackageLockRule unlockedApp = lockedApps.get(packageName);
		if (unlockedApp != null) {
			if (unlockedApp.isUnlocked()) {
				unlockedApp.cancelIdleTimer();
			}
		}
	}

	/**
	 * Starts the idle timer of a cached rule; unknown packages are ignored.
	 */
	public static void lockApp(String packageName) {
		PackageLockRule lockedApp = lockedApps.get(packageName);
		if (lockedApp != null) {
			lockedApp.startIdleTimer();
		}
	}

	public static void removeApp(String packageName) {
		lockedApps.remove(packageName);
		LockDao.getInstance().deleteApplication(packageName);
	}

	/**
	 * This clears memory only; clearAllLockedApps also deletes the stored rules.
	 */
	public static void clearCache() {
		lockedApps.clear();
	}

	public static void clearAllLockedApps() {
		lockedApps.clear();
		LockDao.getInstance().deleteAllApplications();
	}

	/**
	 * Removes the last segment of the supplied String, separated by a '.'<br>
	 * used to convert a fully qualified class name to the corresponding package name
	 */
	public static String getPackageFromClassName(String className) {
		// For "a.b.C" this yields "a.b". A name without a dot makes lastIndexOf return -1, and
		// substring then throws StringIndexOutOfBoundsException.
		return className.substring(0, className.lastIndexOf("."));
	}

	public static void addSettingsApp() {
		// An existing settings rule is left untouched; a new one carries DeviceAdminAdd as its
		// included class.
		if (!lockedApps.containsKey("com.android.settings")) {
			final PackageLockRule settingsRule = new PackageLockRule("com.android.settings",
					LockRule.MODE_ALWAYS);
			settingsRule.addIncludedClass("com.android.settings.DeviceAdminAdd");
			lockedApps.put("com.android.settings", settingsRule);
			persistApp(settingsRule);
		}
	}

	public static void addSelfApp(Context context) {
		final String packageId = context.getPackageName();
		PackageLockRule applockSelfAppRule = lockedApps.get(packageId);
		// Reuses the cached rule or creates a MODE_ALWAYS one. Either way, the class path and
		// exclusions below are added and the rule is persisted on every call.
		if (applockSelfAppRule == null) {
			applockSelfAppRule = new PackageLockRule(packageId, LockRule.MODE_ALWAYS);
			lockedApps.put(packageId, applockSelfAppRule);
		}
		// Covers the package of ActivityMain, derived with getPackageFromClassName.
		applockSelfAppRule.addClassPath(getPackageFromClassName(ActivityMain.class
				.getName()));
		// Never block lock screen activities of our app
		applockSelfAppRule.addExcludedClass(
				ALCreatePasswordActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				ALCreatePinActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				ALLockScreenActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				ALRecoverPinViaEmailActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				ALRecoverPinViaPassActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				SplashActivity.class.getName());
		applockSelfAppRule.addExcludedClass(
				SplashActivity.class.getName() + "Alias");
		applockSelfAppRule.addExcludedClass(
				LockInstalledPackageActivity.class.getName());

		applockSelfAppRule.addExcludedClass(
				ManagedLockScreen.class.getName());

		persistApp(applockSelfAppRule);

	}

	/**
	 * Sets locked on cached rules only; the store is not updated.
	 */
	public static void lockAllApps() {
		for (PackageLockRule lockInfo : lockedApps.values()) {
			lockInfo.setLocked(true);
		}
	}

	public static void unlockSettings() {
		// Changes the cached rule only, and only if one exists; nothing is persisted. The same
		// applies to unlockPlayStore and unlockSelf.
		if (lockedApps.containsKey("com.android.settings")) {
			final PackageLockRule applockSettingsRule = lockedApps.get("com.android.settings");
			applockSettingsRule.markUnlocked();
		}
	}

	public static void unlockPlayStore() {
		final String playStoreID = "com.android.vending";
		if (lockedApps.containsKey(playStoreID)) {
			final PackageLockRule applockPlayStoreAppRule = lockedApps.get(playStoreID);
			applockPlayStoreAppRule.markUnlocked();
		}
	}

	public static void unlockSelf(Context context) {
		final String packageId = context.getPackageName();
		if (lockedApps.containsKey(packageId)) {
			final PackageLockRule applockSelfAppRule = lockedApps.get(packageId);
			applockSelfAppRule.markUnlocked();
		}
	}

	private static void persistApp(PackageLockRule app) {
		LockDao.getInstance().saveApplication(app);
	}

	private static void persistApps(Collection<PackageLockRule> apps) {
		LockDao.getInstance().saveApplications(apps);
	}

	/**
	 * Only saveAppInfo and addInstalledApps consult this list; addApps, addGroup, addSettingsApp
	 * and addSelfApp do not check it.
	 */
	private static final String[] whitelistedPackages = {
			"com.google.android.googlequicksearchbox"
	};
}
