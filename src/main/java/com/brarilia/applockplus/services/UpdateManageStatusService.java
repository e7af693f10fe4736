/*
 * Moves the app into or out of managed state, or wipes its data, depending on the "purpose" extra
 * that the three static starters put on the service intent. Entering managed state wipes
 * everything through resetAppState, then writes back the saved registration id and avatar, loads
 * default groups, marks the app managed, launches the locker and posts DeviceManagedEvent. Leaving
 * it sends a logout request. Only a successful response then resets state on a new thread, removes
 * device admin, shows a notification and kills the app when idle. Offline or on error a
 * logout-pending flag is set instead.
 */
package com.brarilia.applockplus.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.SplashActivity;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockCredentials;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.state.AppDataWipedEvent;
import com.brarilia.applockplus.state.DeviceManagedEvent;
import com.brarilia.applockplus.db.LockDao;
import com.brarilia.applockplus.web.WebRequests;
import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.backend.certs.StatusResponse;
import com.brarilia.common.deviceadmin.DeviceAdminUtils;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.preferences.ConnectivityUtils;
import com.brarilia.common.preferences.SharedPrefs;
import com.brarilia.common.storage.CommonSettings;
import com.brarilia.common.licensing.LicensingService;

import de.greenrobot.event.EventBus;

public class UpdateManageStatusService extends IntentService implements
	Response.ErrorListener, Response.Listener
{
	private static final String TAG = UpdateManageStatusService.class
		.getSimpleName();

	public UpdateManageStatusService() {super(TAG);}

	/**
	 * Clears the managed flag first, then wipes preferences, cached lock data, groups, settings,
	 * stored lock rows and credentials. It stops the locker and the licensing service and posts
	 * AppDataWipedEvent last, so listeners see the finished state.
	 */
	private void resetAppState()
	{
		ManagedState.setManagedState(this, false);
		Context context = ApplockApp.getInstance().getApplicationContext();
		// The database salt outlives the wipe: with the settings' seed it makes their key.
		String salt = DeviceIdentity.getDatabaseSalt(context);
		// Removes every preference, including pref_remanaged, so a caller that needs one must read
		// it before and write it back after.
		SharedPrefs.clearPrefs(context);
		SharedPrefs.putString(context, "pref_salt", salt);
		LockedAppManager.clearCache();
		AppGroupManager.clearGroups();
		CommonSettings.clearSettings();
		LockDao.getInstance().deleteAll();
		ALAppLockerService.stopLocker(context);
		stopService(new Intent(this, LicensingService.class));
		LockCredentials.clearSettings();
		CommonSettings.clearSettings();
		EventBus.getDefault().post(new AppDataWipedEvent());
	}

	private void manageDevice()
	{
		// Read before resetAppState wipes stored data, so both can be written back afterwards.
		String registrationId = CommonSettings.getRegisteredServerDeviceId();
		UserAvatar userAvatar = UserAvatar.loadStored();

		resetAppState();

		AppGroupManager.loadDefaultGroups(this);
		SharedPrefs.putBoolean(this, "pref_remanaged", true);
		CommonSettings.setRegisteredServerDeviceId(registrationId);
		userAvatar.save();
		com.brarilia.common.AppPrefs.setAppId(this, "aplp0");
		com.brarilia.common.AppPrefs.setAnonymousUser(this, false);
		// The managed flag is set only after groups and identity are restored, and the locker is
		// launched after it.
		ManagedState.setManagedState(this, true);
		ALAppLockerService.launch(this, false);
		AppPrefs.setReferrer(this, "");

		EventBus.getDefault().post(new DeviceManagedEvent());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Requires the "purpose" extra, which each starter sets. A purpose matching none of the
		// three values is ignored.
		String purpose = intent.getStringExtra("purpose");
		if (purpose.equalsIgnoreCase("manage")) // enter managed state
		{
			manageDevice();
		} else if (purpose.equalsIgnoreCase("unmanage")) //exit managed state
		{
			// Offline, only the logout-pending flag is set; local state stays managed until a
			// logout response succeeds.
			if ((ConnectivityUtils.isNetworkConnected(this)))
			{
				WebRequests.logout(this, this, this);
			} else
			{AppPrefs.setLogoutPending(this, true);}
		}else if (purpose.equalsIgnoreCase("wipe_data")) //exit managed state
		{
			// Wipes local state without contacting the server, removing device admin or showing a
			// notification.
			resetAppState();
		}
	}

	public static void startManage(Context context)
	{
		Intent intent = new Intent(context, UpdateManageStatusService.class);
		intent.putExtra("purpose", "manage");
		context.startService(intent);
	}

	public static void startUnmanage(Context context)
	{
		Intent intent = new Intent(context, UpdateManageStatusService.class);
		intent.putExtra("purpose", "unmanage");
		context.startService(intent);
	}

	public static void startWipeData(Context context)
	{
		Intent intent = new Intent(context, UpdateManageStatusService.class);
		intent.putExtra("purpose", "wipe_data");
		context.startService(intent);
	}

	/**
	 * Tapping opens SplashActivity with CLEAR_TOP and dismisses the notification. The fixed
	 * notification id makes a later call replace an earlier one.
	 */
	private void showUnmanagedNotification()
	{
		Intent actionIntent =
			new Intent(this, SplashActivity.class).addFlags(Intent
				.FLAG_ACTIVITY_CLEAR_TOP);

		// request code taken from the current time
		int requestCode = (int) System.currentTimeMillis();

		PendingIntent pintent =
			PendingIntent.getActivity(this, requestCode, actionIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_notification)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.mipmap.ic_launcher))
			.setContentTitle(getString(R.string.unmanaged_notification_title))
			.setContentText(getString(R.string.unmanaged_notification_content))
			.setContentIntent(pintent).setAutoCancel(true);

		NotificationManager mNotifyManager =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyManager.notify(58451, mBuilder.build());
	}

	/**
	 * A failed logout leaves local state managed and marks the logout as pending.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {AppPrefs.setLogoutPending(this,
		true);}

	@Override
	public void onResponse(Object response)
	{handleStatusResponse((StatusResponse) response);}

	/**
	 * Non-success responses are ignored. On success, pref_remanaged is read before resetAppState
	 * runs. Then device admin is removed, the notification is shown, and killing the app when idle
	 * comes last.
	 */
	public void handleStatusResponse(StatusResponse statusResponse)
	{
		if (statusResponse.isSuccess())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Context context = getApplicationContext();
					boolean remanaged = SharedPrefs.getBooleanWithDefault
						(getApplicationContext(), "pref_remanaged",
							false);

					resetAppState();
					// put back the remanaged pref cleared by the reset
					SharedPrefs.putBoolean(context, "pref_remanaged",
						remanaged);
					DeviceAdminUtils.removeAdmin(UpdateManageStatusService
						.this);

					showUnmanagedNotification();
					ApplockApp.killAppWhenIdle();
				}
			}).start();
		}
	}
}
