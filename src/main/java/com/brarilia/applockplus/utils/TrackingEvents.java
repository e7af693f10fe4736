/*
 * Builds analytics events for the app lock features and passes them to the shared MixpanelTracker
 * singleton. Each TrackingEvent constant names a product, a category and an action. The report
 * methods wrap their arguments in a JSONObject of properties and pass it, with the matching
 * constant, to track. A static managed flag, set through setManaged, decides whether reportLogin
 * identifies the user by email or aliases that email. A JSONException while building properties is
 * swallowed, so that event is simply not sent; other runtime exceptions are not caught.
 */
package com.brarilia.applockplus.utils;

import android.text.TextUtils;

import com.brarilia.common.model.UserAvatar;
import com.brarilia.common.analytics.MixpanelTracker;
import com.brarilia.common.analytics.TrackingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for logging tracking events
 */
public class TrackingEvents {
	private static final String TAG = TrackingEvents.class.getName();

	/**
	 * Every constant uses AppLockPlus as its first argument and is grouped by the second; for
	 * example, the three UpgradePro constants below differ only in the action Click, Success or
	 * Fail.
	 */
	public static final TrackingEvent devAdminSnackbarDismissed = new TrackingEvent("AppLockPlus", "App", "DevAdminSnackbarDismissed");

	public static final TrackingEvent timeSpentEvent = new TrackingEvent("AppLockPlus", "Ftu", "TimeSpent");
	public static final TrackingEvent ftuGroupsEvent = new TrackingEvent("AppLockPlus", "Ftu", "Groups");
	public static final TrackingEvent ftuGeoLockEvent = new TrackingEvent("AppLockPlus", "Ftu", "GeoLock");

	public static final TrackingEvent loginEvent = new TrackingEvent("AppLockPlus", "Login", "Login");

	public static final TrackingEvent appLockedEvent = new TrackingEvent("AppLockPlus", "AppLocking", "AppLocked");
	public static final TrackingEvent gaveUpEvent = new TrackingEvent("AppLockPlus", "AppLocking", "GaveUp");

	public static final TrackingEvent proOfferingShowEvent = new TrackingEvent("AppLockPlus", "ProOffering", "Show");
	public static final TrackingEvent proOfferingDismissEvent = new TrackingEvent("AppLockPlus", "ProOffering", "Dismiss");

	public static final TrackingEvent upgradeProClickEvent = new TrackingEvent("AppLockPlus", "UpgradePro", "Click");
	public static final TrackingEvent upgradeProSuccessEvent = new TrackingEvent("AppLockPlus", "UpgradePro", "Success");
	public static final TrackingEvent upgradeProFailEvent = new TrackingEvent("AppLockPlus", "UpgradePro", "Fail");

	public static final TrackingEvent managedDeploymentDoneEvent = new TrackingEvent("AppLockPlus", "ManagedDeployment", "Done");
	public static final TrackingEvent managedDeploymentStatusEvent = new TrackingEvent("AppLockPlus", "ManagedDeployment", "Status");

	public static final TrackingEvent lockScreenShowEvent = new TrackingEvent("AppLockPlus", "LockScreen", "Show");

	public static final TrackingEvent managedUserViewManagerAddressEvent = new TrackingEvent("AppLockPlus", "ManagedUser", "ViewManagerAddress");

	public static final TrackingEvent remoteLockReceivedEvent = new TrackingEvent("AppLockPlus", "RemoteLock", "Received");

	public static final TrackingEvent goToSettingsEvent = new TrackingEvent("AppLockPlus", "AdvancedProtectionNotification", "GoToSettings");
	public static final TrackingEvent toggleNotificationEvent = new TrackingEvent("AppLockPlus", "AdvancedProtectionNotification", "ToggleNotification");

	public static final TrackingEvent pokemodeToggledEvent = new TrackingEvent("AppLockPlus", "Pokemode", "Toggled");

	public static final TrackingEvent groupCreatedEvent = new TrackingEvent("AppLockPlus", "Group", "Created");
	public static final TrackingEvent groupDeletedEvent = new TrackingEvent("AppLockPlus", "Group", "Deleted");
	public static final TrackingEvent groupGaveupEvent = new TrackingEvent("AppLockPlus", "Group", "Gaveup");

	public static final TrackingEvent upgradeProEmptyLicensesEvent = new TrackingEvent("AppLockPlus", "UpgradePro", "EmptyLicenses");

	public static final TrackingEvent appChangeGroupSettingsOpenEvent = new TrackingEvent("AppLockPlus", "Group", "AppChangeGroupSettings_Open");
	public static final TrackingEvent appRemoveFromGroupOpenEvent = new TrackingEvent("AppLockPlus", "Group", "AppRemoveFromGroup_Open");
	public static final TrackingEvent groupSettingsOpenEvent = new TrackingEvent("AppLockPlus", "Group", "GroupSettings_Open");

	/**
	 * Process-wide flag that is false until setManaged is called and that reportLogin reads. It is
	 * not persisted, so it must be set again after each process start, before login is reported.
	 */
	private static boolean managed = false;

	public static void setManaged(boolean value) {
		managed = value;
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isManaged() {
		return managed;
	}

	// App Locking

	public static final String[] lockTypes = {"UNLOCK", "PASS_LOCKED", "SCHEDULED_LOCKED", "GEO_LOCKED"};

	/**
	 * lockType indexes lockTypes, so it must be 0 to 3; for example, 2 is sent as
	 * SCHEDULED_LOCKED. Any other value throws ArrayIndexOutOfBoundsException, which the
	 * JSONException handler does not catch, so the call fails instead of dropping the event.
	 */
	public static void reportAppLocked(String targetApp, int lockType, boolean inGroup) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("PackageName", targetApp);
			eventProperties.put("LockType", lockTypes[lockType]);
			eventProperties.put("PartOfGroup", inGroup);
			MixpanelTracker.getInstance().track(appLockedEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	/**
	 * The value is sent as given, with no conversion or rounding here.
	 */
	public static void reportTimeSpent(long timeSpentInMinutes) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("TimeSpent", timeSpentInMinutes);
			MixpanelTracker.getInstance().track(timeSpentEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	// Login

	/**
	 * Log login method event
	 *
	 * @param loginType Login type
	 */
	public static void reportLogin(String loginType) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("LoginType", loginType);
			// The login event is tracked before the identity calls below run.
			MixpanelTracker.getInstance().track(loginEvent, eventProperties);

			// The stored user's email is the single identifier passed, unchanged, to both branches
			// below.
			String alias = UserAvatar.loadStored().getEmail();

			// The fully qualified name selects the MixpanelTracker in the eventbus package instead
			// of the imported analytics one. Managed installs call identifyByEmail, and others
			// call alias with the same email.
			if (isManaged()) {
				com.brarilia.applockplus.eventbus.MixpanelTracker.getInstance().identifyByEmail(alias);
			} else {
				com.brarilia.applockplus.eventbus.MixpanelTracker.getInstance().alias(alias);
			}
		} catch (JSONException ex) {
		}
	}

	// ProOffering

	/**
	 * Log a "Show PRO offering" event
	 */
	public static void reportProOfferingShown() {
		JSONObject eventProperties = new JSONObject();
		try {
			// Source is fixed to Drawer, so every show event gets that value whoever the caller
			// is.
			eventProperties.put("Source", "Drawer");
			MixpanelTracker.getInstance().track(proOfferingShowEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	// UpgradePro

	/**
	 * Log a "Upgrade PRO clicked" event
	 */
	public static void reportUpgradeProClick(String bundle) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("BundleName", bundle);
			MixpanelTracker.getInstance().track(upgradeProClickEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	/**
	 * Log a "User upgraded to PRO successfully" event
	 */
	public static void reportUpgradeProSuccess(String bundle) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("BundleName", bundle);
			MixpanelTracker.getInstance().track(upgradeProSuccessEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	/**
	 * Log a "User failed to upgrade to PRO" event
	 */
	public static void reportUpgradeProFail(String error) {
		JSONObject eventProperties = new JSONObject();
		try {
			// The caller's error string is sent unchanged as the property value.
			eventProperties.put("Error", error);
			MixpanelTracker.getInstance().track(upgradeProFailEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	// ManagedDeployment

	/**
	 * Log a "Managed deployment status" event
	 *
	 * @param managed true means user accepted management and false otherwise
	 */
	public static void reportManagedAccepted(boolean managed) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("ManagedAccepted", managed);
			MixpanelTracker.getInstance().track(managedDeploymentStatusEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	/**
	 * Log a "Managed deployment done" event
	 */
	public static void reportManagedDone(boolean isRemanaged) {
		JSONObject eventProperties = new JSONObject();
		try {
			// Example: reportManagedDone(true) sends ManagedType Remanaged, while the no-argument
			// overload below sends Managed.
			eventProperties.put("ManagedType", isRemanaged ? "Remanaged" : "Managed");
			MixpanelTracker.getInstance().track(managedDeploymentDoneEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	public static void reportManagedDone() {
		reportManagedDone(false);
	}

	// LockScreen

	/**
	 * Log a "Unlock screen shown" event
	 *
	 * @param isManagedApp              true means the app flavour is managed
	 * @param lockedProfileHostPkgName package name of the locked application
	 */
	public static void reportLockScreenShow(boolean isManagedApp, String lockedProfileHostPkgName) {
		JSONObject eventProperties = new JSONObject();
		try {
			// AppFlavour comes from the argument, not from the static managed flag, so the caller
			// decides which value is sent.
			eventProperties.put("AppFlavour", isManagedApp ? "Managed" : "Unmanaged");
			eventProperties.put("PackageName", lockedProfileHostPkgName);
			MixpanelTracker.getInstance().track(lockScreenShowEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	// AdvancedProtectionNotification
	public static void reportAdvancedProtectionNotification(boolean isOn) {
		JSONObject eventProperties = new JSONObject();
		try {
			// isOn is sent under the IsShown key with the toggleNotificationEvent constant.
			eventProperties.put("IsShown", isOn);
			MixpanelTracker.getInstance().track(toggleNotificationEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	// Pokemode
	public static void reportPokemodeToggled(boolean enabled) {
		JSONObject eventProperties = new JSONObject();
		try {
			eventProperties.put("IsEnabled", enabled);
			MixpanelTracker.getInstance().track(pokemodeToggledEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	public static void reportEvent(TrackingEvent event, String source) {
		JSONObject eventProperties = new JSONObject();
		try {
			// Null and empty sources are both left out, so the event goes out with an empty
			// property object; for example, reportEvent(goToSettingsEvent, "") sends no Source
			// key.
			if (!TextUtils.isEmpty(source)) {
				eventProperties.put("Source", source);
			}
			MixpanelTracker.getInstance().track(event, eventProperties);
		} catch (JSONException ex) {
		}
	}

	public static void reportManagedStatus(String source, String status) {
		JSONObject eventProperties = new JSONObject();
		try {
			// Unlike reportEvent, Source is put here without an empty check, and status uses a
			// lowercase key.
			eventProperties.put("Source", source);
			eventProperties.put("status", status);
			MixpanelTracker.getInstance().track(groupSettingsOpenEvent, eventProperties);
		} catch (JSONException ex) {
		}
	}

	/**
	 * Sends the event with no properties; timeEvent and trackEvent below likewise pass straight to
	 * the singleton without checks of their own.
	 */
	public static void logEvent(TrackingEvent event) {
		MixpanelTracker.getInstance().track(event);
	}

	public static void timeEvent(TrackingEvent event) {
		MixpanelTracker.getInstance().timeEvent(event);
	}

	public static void trackEvent(TrackingEvent event) {
		MixpanelTracker.getInstance().trackEvent(event);
	}

	public static void reportAppsLocked(int count) {
		JSONObject eventProperties = new JSONObject();
		try {
			// The count goes under AppsLockedNo on the remote lock received event.
			eventProperties.put("AppsLockedNo", count);
			MixpanelTracker.getInstance().track(remoteLockReceivedEvent, eventProperties);
		} catch (JSONException e) {
		}
	}
}
