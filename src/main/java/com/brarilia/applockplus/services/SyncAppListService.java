/*
 * Reports every installed app that has a launch intent, plus the two package installer packages,
 * to the backend along with whether it is locked. It then replaces the local lock rules with the
 * locked apps the backend returns. start runs the service only in managed state. onHandleIntent
 * builds the list and sends it through WebRequests.syncApps, passing the service as both
 * listeners. When offline or on a request error the "sync_pending" preference is set; a successful
 * response clears it and stores the returned rules on a separate thread.
 */
package com.brarilia.applockplus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.applockplus.data.LockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.applockplus.web.WebRequests;
import com.brarilia.applockplus.web.models.AppInfoBackendModel;
import com.brarilia.applockplus.web.models.SyncResponse;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.brarilia.common.preferences.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class SyncAppListService extends IntentService
	implements Response.ErrorListener, Response.Listener
{
	private static final String TAG = SyncAppListService.class.getSimpleName();
	/**
	 * Compared case-insensitively in buildAppInfoList, so these packages are reported whether or
	 * not they have a launch intent.
	 */
	private static String packageInstallerPackage = "com.android.packageinstaller";
	private static String googlePackageInstallerPackage = "com.google.android" +
		".packageinstaller";

	public SyncAppListService() {super(TAG);}

	/**
	 * Packages that fail both the launch-intent check and the installer check are left out. A
	 * package with a lock rule takes its package id and title from the rule, falling back to the
	 * system label for the title. It is reported as on when the rule's mode is nonzero. Any other
	 * package is reported as off under its system label.
	 */
	private static List<AppInfoBackendModel> buildAppInfoList(Context context)
	{
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> installedApps =
			pm.getInstalledApplications(PackageManager.GET_META_DATA);

		List<AppInfoBackendModel> toSync = new ArrayList<AppInfoBackendModel>();
		for (ApplicationInfo app : installedApps)
		{
			String packageName = app.packageName;
			if (pm.getLaunchIntentForPackage(packageName) != null ||
				packageName.equalsIgnoreCase(packageInstallerPackage) ||
				packageName.equalsIgnoreCase(googlePackageInstallerPackage))
			{
				PackageLockRule lockedAppInfo =
					LockedAppManager.getLockedAppInfo(packageName);

				if (lockedAppInfo != null)
				{
					// take the name from the lock info, or from package manager
					// if it's empty
					String title = TextUtils.isEmpty(lockedAppInfo.getTitle())?
						pm.getApplicationLabel(app).toString() :
						lockedAppInfo.getTitle();
					toSync.add(new AppInfoBackendModel(
						lockedAppInfo.getPackageId(), title,
						lockedAppInfo.getMode() != 0));
				} else
				{
					// package has no lock info
					// send it as "off"
					toSync.add(new AppInfoBackendModel(packageName,
						pm.getApplicationLabel(app).toString(), false));
				}
			}
		}
		return toSync;
	}

	/**
	 * Set to true when offline or on a request error, and to false on a successful response.
	 */
	private void setSyncPending(boolean pending)
	{ SharedPrefs.putBoolean(this, "sync_pending", pending); }

	/**
	 * A null or empty list leaves the existing rules untouched, but zero is still reported and
	 * addApps gets an empty list. This app's own package goes through addSelfApp; every other
	 * locked app gets mode 1. Both count as locked.
	 */
	private void storeLockedApps(List<AppInfoBackendModel> appList)
	{
		List<PackageLockRule> toLock = new ArrayList<PackageLockRule>();
		int lockedApps = 0;

		if (appList != null && appList.size() > 0)
		{
			// Clearing first drops any local rule that the backend list no longer marks as locked.
			LockedAppManager.clearAllLockedApps();
			AppGroupManager.resetGroups();

			for (AppInfoBackendModel app : appList)
			{
				if (app.status == AppInfoBackendModel.STATUS_LOCKED)
				{
					if (app.packageName.equalsIgnoreCase(this.getPackageName()))
					{
						// the current app is handled separately
						LockedAppManager.addSelfApp(this);
					} else
					{
						// Every other locked package gets MODE_ALWAYS, whatever mode it had before
						// the clear.
						toLock.add(new PackageLockRule(app.packageName, LockRule.MODE_ALWAYS));
					}
					lockedApps++;
				}
			}
		}

		TrackingEvents.reportAppsLocked(lockedApps);
		LockedAppManager.addApps(toLock);
	}

	/**
	 * Outside managed state nothing is started, so no sync happens and no pending flag is set.
	 */
	public static void start(Context context)
	{
		if (ManagedState.isManagedState())
		{context.startService(new Intent(context, SyncAppListService.class));}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ConnectivityUtils.isNetworkConnected(this))
		{
			WebRequests.syncApps(this, buildAppInfoList(this), this, this);
		} else
		{ setSyncPending(true); }
	}

	@Override
	public void onErrorResponse(VolleyError error) {setSyncPending(true);}

	@Override
	public void onResponse(Object response)
	{handleSyncResponse((SyncResponse) response);}

	/**
	 * A non-success response changes nothing, not even the pending flag. Rules are stored on a new
	 * thread rather than on the thread delivering the response.
	 */
	public void handleSyncResponse(SyncResponse syncResponse)
	{
		if (syncResponse.isSuccess())
		{
			setSyncPending(false);
			final List<AppInfoBackendModel> apps = syncResponse.getApps();
			new Thread(new Runnable()
			{
				@Override
				public void run() {storeLockedApps(apps);}
			}).start();
		}
	}
}
