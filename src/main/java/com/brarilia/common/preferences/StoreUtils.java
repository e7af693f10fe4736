package com.brarilia.common.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

public class StoreUtils {

	private static final String TAG = StoreUtils.class.getSimpleName();

	/**
	 * Gets the package name of the app responsible for installing an app.
	 * <p/>
	 * Probable values: com.android.vending, com.android.browser, android
	 */
	public static String getInstallerPackage(Context context) {
		// May be null when no installer is recorded for the package.
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	/**
	 * Play Store and Amazon installers get their own URI schemes. Any other installer, including
	 * null, gets the web URL. Each prefix ends with the id parameter, so the package name goes
	 * right after it.
	 */
	public static String getStoreUrlPrefix(Context c) {
		String prefix;
		String installer = getInstallerPackage(c);
        if ("com.android.vending".equals(installer)) {
			prefix = "market://details?id=";
        } else if ("com.amazon.venezia".equals(installer)) {
			prefix = "amzn://apps/android?p=";
        } else {
			prefix = "http://play.google.com/store/apps/details?id=";
        }
		return prefix;
	}

	/**
	 * Tells if a package is install on the device.
	 *
	 * @param context     the context from which we launch the query
	 * @param packageName the package name of the desired application
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		// Only NameNotFoundException means not installed; the meta-data flag adds nothing to the
		// check.
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Check if an installed app has content provider.
	 *
	 * @param context      the context from which we launch the query
	 * @param packageName  the package name of the desired application
	 * @param providerName the authority of the content provider
	 * @return {@code true} if the provider's authority matches a provider in the given package name,
	 *         {@code false} if the package is not found or no provider is found
	 */

	public static boolean hasProvider(Context context, String packageName, String providerName) {
		// Authorities must match exactly. A package that declares no providers has a null array
		// and gives false, as does a missing package.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PROVIDERS);
				if (packageInfo.providers == null) {
					return false;
				}
				for(ProviderInfo provider : packageInfo.providers) {
					if(providerName.equals(provider.authority)) {
						return true;
						}
				}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns the android:versionCode value from the manifest
	 */
	public static int getVersionCode(Context context) {
		// -1 when the package info cannot be read.
		int versionCode = -1;
		PackageManager packageManager = context.getPackageManager();
		try {
			versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionCode;
	}

	public static void setLauncherIconVisible(Context c, String launcherClassName,
			boolean visible) {
		// Enables or disables the component, and DONT_KILL_APP keeps the running process alive.
		ComponentName componentName = new ComponentName(c, launcherClassName);
		c.getPackageManager()
				.setComponentEnabledSetting(componentName,
						visible ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
	}
}
