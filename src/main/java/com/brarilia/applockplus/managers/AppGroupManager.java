/*
 * Keeps an in-memory map of lock groups keyed by label, loaded lazily from LockDao, and keeps
 * LockedAppManager's per-package rules in step with it. loadDefaultGroups builds preset groups
 * from installed packages and intent queries, then hands each member to LockedAppManager as a
 * rule. The other mutators each make a single edit to both stores. saveGroup and removeGroupByName
 * read the map directly, so a loading call must come first.
 */
package com.brarilia.applockplus.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.db.LockDao;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.brarilia.applockplus.utils.AppPackageLists;
import com.brarilia.common.constants.RecommendedAppMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Cache of groups keyed by group name, loaded lazily from LockDao by getGroup and getGroups.
 */
public class AppGroupManager {

	/**
	 * Keys are group labels, so saving a group under an existing label replaces it.
	 */
	private static HashMap<String, GroupLockRule> groups;

	public static int maxGroups = 10;

	public static GroupLockRule getGroup(String key) {
		if (groups == null) {
			groups = LockDao.getInstance().getGroups();
		}
		return groups.get(key);
	}

	public static HashMap<String, GroupLockRule> getGroups() {
		if (groups == null) {
			groups = LockDao.getInstance().getGroups();
		}
		return groups;
	}

	public static void loadDefaultGroups(Context context) {

		// If groups already exist, they and all package rules are deleted from memory and LockDao,
		// so the defaults replace them. If the map is still null, stored groups are loaded instead
		// and the defaults overwrite only groups with matching labels.
		if (groups != null && !groups.isEmpty()) {
			LockedAppManager.clearAllLockedApps();
			//clear groups
			resetGroups();
		}
		if (groups == null) {
			groups = LockDao.getInstance().getGroups();
		}

		final PackageManager packageManager = context.getPackageManager();
		// Only the camera and gallery loops check this list, so a package is not added twice
		// there.
		ArrayList<String> addedApps = new ArrayList<String>();
		GroupLockRule group;

		//System apps
		Set<String> packageNames = RecommendedAppMessages.getPackageNames();
		group = new GroupLockRule(context.getString(R.string.system_apps),
				LockRule.MODE_ALWAYS);
		addInstalledPackages(packageManager, group
				, packageNames.toArray(new String[packageNames.size()]));
		addedApps.addAll(packageNames);

		// Messengers
		group = new GroupLockRule(context.getString(R.string.messengers));
		addInstalledPackages(packageManager, group, AppPackageLists.messagingApps);
		addedApps.addAll(Arrays.asList(AppPackageLists.messagingApps));

		// Social media
		group = new GroupLockRule(context.getString(R.string.social_media));
		addInstalledPackages(packageManager, group, AppPackageLists.socialApps);
		addedApps.addAll(Arrays.asList(AppPackageLists.socialApps));

		// Camera
		group = new GroupLockRule(context.getString(R.string.camera_gallery));
		List<ResolveInfo> packagesToUse;
		// A package qualifies only if it has a launcher entry and is not yet assigned.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		packagesToUse = context.getPackageManager().queryIntentActivities(
				intent, 0);
		for (ResolveInfo info : packagesToUse) {
			String packageName = info.activityInfo.packageName;
			if (packageManager.getLaunchIntentForPackage(packageName) != null &&
					!addedApps.contains(packageName)) {
				group.addMember(packageName);
				addedApps.add(packageName);
			}
		}

		//gallery
		intent = new Intent(Intent.ACTION_VIEW);
		// Gallery apps join the same camera group.
		intent.setType("image/*");
		packagesToUse = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : packagesToUse) {
			String packageName = info.activityInfo.packageName;
			if (packageManager.getLaunchIntentForPackage(packageName) != null &&
					!addedApps.contains(packageName)) {
				group.addMember(packageName);
				addedApps.add(packageName);
			}

		}
		// Unlike the other groups, this one is not put in the map by addInstalledPackages.
		groups.put(group.getLabel(), group);
		persistGroups(groups.values());
	}

	private static void addInstalledPackages(PackageManager pm, GroupLockRule resultGroup,
			String[] packageList) {
		for (String packageName : packageList) {
			try {
				// This throws NameNotFoundException for an uninstalled package, which is then
				// skipped; the group is still put in the map even if it ends up empty.
				pm.getApplicationInfo(packageName, 0);
				resultGroup.addMember(packageName);
			} catch (PackageManager.NameNotFoundException nex) {
			}
		}
		groups.put(resultGroup.getLabel(), resultGroup);
	}

	/**
	 * Returns 0 when no group has this label.
	 */
	public static int getGroupMode(String group) {
		GroupLockRule lockedGroup = getGroup(group);
		return lockedGroup != null ? lockedGroup.getMode() : 0;
	}

	/**
	 * LockedAppManager.addGroup gives each member a fresh rule, replacing any existing one.
	 */
	public static void saveGroup(GroupLockRule group) {

		groups.put(group.getLabel(), group);

		persistGroup(group);
		LockedAppManager.addGroup(group);

	}

	/**
	 * Throws NullPointerException when no group is keyed by groupName. The group keeps its key.
	 */
	public static void removeGroupMember(String groupName, String packageId) {
		GroupLockRule group = getGroup(groupName);
		/**
		 * Remove packageId from the group's members
		 */
		group.removeMemberCompletely(packageId);

		/**
		 * Also remove the app record from the LockedApp table
		 */
		LockedAppManager.removeApp(packageId);
		persistGroup(group);
	}

	/**
	 * Rules are rebuilt from the members and go through LockedAppManager.addApps, which caches
	 * them, posts a change event and persists them. A package that is in two groups keeps the
	 * later group's rule.
	 */
	private static void persistGroups(Collection<GroupLockRule> groups) {

		LockDao.getInstance().saveGroups(new ArrayList<GroupLockRule>(groups));

		final Collection<PackageLockRule> allApps = new ArrayList<PackageLockRule>();
		PackageLockRule app;
		for (GroupLockRule group : groups) {
			for (String appKey : group.getMembers()) {
				app = new PackageLockRule(appKey, group);
				app.setPackageName(AppInfoUtils.getAppLabel(ApplockApp.getInstance(), appKey));
				allApps.add(app);
			}
		}
		LockedAppManager.addApps(allApps);
	}

	/**
	 * This clears memory only; resetGroups also deletes the stored groups.
	 */
	public static void clearGroups() {
		if (groups != null) {
			groups.clear();
		}
	}

	public static void resetGroups() {
		if (groups != null)
			groups.clear();
		LockDao.getInstance().deleteAllGroups();
	}

	/**
	 * removeGroup needs the cached group's members, so the map entry is removed last; the name
	 * must be a cached label.
	 */
	public static void removeGroupByName(String name) {
		LockedAppManager.removeGroup(groups.get(name));
		LockDao.getInstance().deleteGroup(name);
		groups.remove(name);
	}

	private static void persistGroup(GroupLockRule group) {
		LockDao.getInstance().saveGroup(group);
	}

}
