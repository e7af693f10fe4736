/*
 * Application entry point that configures process-wide services in a fixed order at startup, then
 * stays registered on EventBus to watch license updates. onCreate stores the singleton, pins the
 * backend to production, seeds an app id when none exists, sets up crash reporting keyed by the
 * device id, tries a font swap and registers for events. It then calls initServices, which opens
 * the encrypted settings store, loads the locked-app cache, wires up analytics and starts the
 * locker service. Static helpers let other components hide the launcher icon or shut the process
 * down once activities have been asked to close.
 */
package com.brarilia.applockplus;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brarilia.applockplus.eventbus.MixpanelTracker;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.services.ALAppLockerService;
import com.brarilia.applockplus.state.CloseActivityEvent;
import com.brarilia.applockplus.utils.TrackingEvents;
import com.brarilia.applockplus.utils.tracking.EventBlackList;
import com.brarilia.common.DebugSettings;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.events.LicenseSnapshot;
import com.brarilia.common.id.DeviceIdentity;
import com.brarilia.common.licensing.models.jsonapi.License;
import com.brarilia.common.preferences.ForegroundAppDetector;
import com.brarilia.common.preferences.FontUtils;
import com.brarilia.common.preferences.StoreUtils;
import com.brarilia.common.storage.EncryptedSettingsStore;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup order matters: instance is set before anything reads getInstance(), and the common
 * MixpanelTracker is set up before the eventbus MixpanelTracker.
 */
public class ApplockApp extends Application {

	private static final String TAG = ApplockApp.class.getSimpleName();
	/**
	 * Assigned in onCreate and never cleared here; getInstance returns null until the
	 * Application's onCreate has run.
	 */
	private static ApplockApp instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		
		DebugSettings.setDebug(false);

		BackendConfig.selectEnvironment("prod");

		// Seeds the id only when it is empty, so an id already stored survives every restart.
		if (TextUtils.isEmpty(com.brarilia.common.AppPrefs.getAppId(this))) {
			com.brarilia.common.AppPrefs.setAppId(this, "aplp0");
		}

		// Fetched once and used as the crash reporting user identifier.
		String deviceId = DeviceIdentity.getDeviceId(this);

		BrariliaDialog.setDefaultIcon(R.drawable.ic_launcher_without_padding);

		Fabric.with(this, new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder()
						.disabled(false).build()).build());
		Crashlytics.setUserIdentifier(deviceId);

		// try to replace font
		try {
			// A failed font replacement is logged to Crashlytics, and startup continues with the
			// system font.
			FontUtils.replaceSystemFont(instance, "SERIF", "fonts/KievitCompPro-Light.ttf");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		

		// Registers this object so EventBus delivers LicenseSnapshot posts to onEvent; nothing
		// here unregisters it, so it stays registered for the life of the process.
		EventBus.getDefault().register(this);
		
		initServices();
	}

	/**
	 * init various services
	 */
	public void initServices() {
		Context context = getInstance().getApplicationContext();
		
		// Opens the encrypted settings store and passes AppDatabaseCallback, whose initialize hook
		// creates the lock credentials settings table.
		EncryptedSettingsStore.init(context, new AppDatabaseCallback());
		LockedAppManager.loadCache();
		ForegroundAppDetector.setDefaultClassName(context.getPackageName());

		// Must run before MixpanelTracker.initialize(), whose constructor calls
		// the common MixpanelTracker.getInstance() and identifies the user at once.
		com.brarilia.common.analytics.MixpanelTracker.initialize(
                context,
                context.getString(R.string.mixpanel_token),
                EventBlackList.getInstance());

		// initialize mixpanel listeners
		MixpanelTracker.initialize();
		
		// Starts the locker service last, after the store, the cache and analytics have been set
		// up.
		ALAppLockerService.launch(context, false);
	}
	
	/**
	 * Posts CloseActivityEvent at most 20 times, 50 ms apart, then kills the process: about 20 × 50 =
	 * 1000 ms at most. The first pass runs on the caller's thread, later passes on the main
	 * looper.
	 */
	public static void killAppWhenIdle() {
		// Example: if the only subscriber unregisters after the first post, pass one posts and
		// reschedules, and pass two, about 50 ms later, finds no subscriber and kills the process.
		// With no subscriber at all, the process is killed at once on the calling thread.
		final EventBus eventBus = EventBus.getDefault();
        final Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {

            // The pass counter lives inside the anonymous Runnable, so each reschedule of this
            // same instance sees the updated count.
            int n = 0;

            @Override
            public void run() {
                // keep posting while someone still listens, up to 20 times, then kill the process
                if (eventBus.hasSubscriberForEvent(CloseActivityEvent.class) && n < 20) {
                    eventBus.post(new CloseActivityEvent());
                    n++;
                    handler.postDelayed(this, 50L);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };

        runnable.run();
	}
	
	public static void setIconHidden(Context context, boolean hidden) {
		// Enables or disables the SplashActivityAlias launcher component, which is visible when
		// hidden is false, then records the choice so that isIconHidden reflects it.
		StoreUtils.setLauncherIconVisible(context, context.getPackageName() + ".activities.SplashActivityAlias", !hidden);
		AppPrefs.setIconHidden(context, hidden);
	}
	
	public static ApplockApp getInstance() {
		return instance;
	}

    /**
     * Reports when all previously known licenses are gone after a license update.
     */
	public void onEvent(LicenseSnapshot licenseSnapshot) {
		if (licenseSnapshot != null &&
				licenseSnapshot.activeLicenses != null &&
				licenseSnapshot.pendingLicenses != null) {

			String previousLicensesMessage = "LicensingTrackingEvent: previousLicenses=" + licenseSnapshot.activeLicenses;
			String currentLicensesMessage = "LicensingTrackingEvent: currentLicenses=" + licenseSnapshot.pendingLicenses;

			// Reports only when licenses existed before and the update holds none; any other
			// combination, or a null snapshot or list, sends nothing.
			if (licenseSnapshot.activeLicenses.size() > 0 && licenseSnapshot.pendingLicenses.size() == 0) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("device_time", License.iso8601format.format(new Date()));
					jsonObject.put("request_url", licenseSnapshot.token);
					jsonObject.put("request_duration", licenseSnapshot.timestamp);
					jsonObject.put("previous_licenses", licenseSnapshot.activeLicenses);
					jsonObject.put("received_licenses", licenseSnapshot.pendingLicenses);
					String sendingMessage = "LicensingTrackingEvent: error detected > sending event " + jsonObject.toString();
					// JSON and argument errors raised while building or sending the event are
					// swallowed, so they do not escape the event handler.
					com.brarilia.common.analytics.MixpanelTracker.getInstance().trackLimited(TrackingEvents.upgradeProEmptyLicensesEvent, jsonObject, 5);
				} catch (JSONException ignored) {
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
	}
}
