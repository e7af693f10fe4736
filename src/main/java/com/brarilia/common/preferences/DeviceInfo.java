/*
 * Gathers device, build, package and network facts for the running app. Most methods are static
 * lookups that read the platform on each call and turn a missing permission, an unknown build
 * value or an absent package into null, "" or -1. Only the network name and locale are captured
 * once, in the constructor, and the instance getters return those snapshots.
 */
package com.brarilia.common.preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brarilia.common.R;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

    private String networkName;
    private Locale locale;

    /**
     * The network name is detected once here, so later network changes are not reflected by
     * getNetworkName.
     */
    public DeviceInfo(Context c) {
        networkName = detectNetworkName(c);
        locale = c.getResources().getConfiguration().locale;
    }

    /**
     * Returns the hardware device id, or null if the READ_PHONE_STATE permission is missing.
     */
    public static String getDeviceId(Context c) {
        return (c.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) ?
                ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() :
                null;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


    /**
     * Returns the first usable source: the ril.serialnumber property unless it is null or the
     * all-zero value rejected by isValidSerial, else Build.SERIAL when canReadSerial allows it,
     * else ro.serialno, which may itself be null.
     */
    @SuppressLint("NewApi")
    public static String getSerialNumber() {
        String rilSerial = DeviceInfo.getSystemProperty("ril.serialnumber");

        if (isValidSerial(rilSerial)) {
            return rilSerial;
        }
        else if (canReadSerial()) {
            return Build.SERIAL;
        }
        else return DeviceInfo.getSystemProperty("ro.serialno");

    }

    private static boolean isValidSerial(String value) {
        return (value != null) && !"00000000000".equals(value.trim());
    }

    @SuppressLint("NewApi")
    private static boolean canReadSerial() {
        // equalsIgnoreCase returns false for a null argument, so a null serial still reaches the
        // null test and is refused.
        return ((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && !"unknown".equalsIgnoreCase(Build.SERIAL) && (Build.SERIAL != null));
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is reached by reflection rather than a direct call; any failure
            // along the way is swallowed and yields null.
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", String.class, String.class);
            // The static get(key, default) is given "unknown" as its fallback, so an unset
            // property and one set to "unknown" in any case both map to null.
            String value = (String) method.invoke(spClass, key, "unknown");
            if (!"unknown".equalsIgnoreCase(value)) {
                return value;
            }
        } catch (Exception e) {}
        return null;
    }

    public static String getManufacturer() {
        String s = android.os.Build.MANUFACTURER;
        // Build.UNKNOWN marks a value the platform could not supply, and it is turned into null.
        return Build.UNKNOWN.equals(s) ? null : s;
    }

    public static String getModel() {
        String s = android.os.Build.MODEL;
        return Build.UNKNOWN.equals(s) ? null : s;
    }

    /**
     * READ_PHONE_STATE alone suffices, and above API 22 READ_SMS also does. Without either the
     * result is an empty string, unlike getDeviceId, which gives null.
     */
    public static String getPhoneNumber(Context context) {
        return ((context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) || ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) ?
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number() :
                "";
    }

    public static boolean isDeviceAdmin(Context c) {
        DevicePolicyManager mgr = (DevicePolicyManager) c.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = mgr.getActiveAdmins();
        if ((activeAdmins == null) || activeAdmins.isEmpty()) {
            return false;
        }

        String packageName = c.getPackageName();
        for (ComponentName adminComp : activeAdmins) {
            // Matches on package only, so any admin component declared by this app counts.
            if (adminComp.getPackageName().equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    public static int getVersionCode(Context context) {
        int versionCode = -1;
        PackageManager packageManager = context.getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = DeviceInfo.getPackageInfo(context);
        // A missing PackageInfo gives "" here, unlike getVersionCode, which gives -1.
        return (pi != null) ? pi.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo;
    }

    public static String getVersionString(Context context) {
        // Joins name and code with a dot: versionName "1.2" and versionCode 34 give "1.2.34"; if
        // the package is not found the result is ".-1".
        return getVersionName(context) + "." + getVersionCode(context);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguageCode(Context c) {
        return c.getString(R.string.LanguageCode);
    }

    private static String detectNetworkName(Context c) {
        String name = null;
        // Without ACCESS_NETWORK_STATE the name is "", which keeps a missing permission apart from
        // the null used when no network is connected.
        if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            name = "";
        }
        else {
            ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            // A null active network leaves the name null, the same as a network that exists but is
            // not connected.
            if (info != null) {
                if (!info.isConnected()) {
                    name = null;
                }
                else {
                    switch (info.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            TelephonyManager tm = (TelephonyManager) c.getSystemService(
                                    Context.TELEPHONY_SERVICE);
                            name = tm.getNetworkOperatorName();
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            if (c.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                                name = "";
                            }
                            else {
                                WifiManager wm = (WifiManager) c.getSystemService(
                                        Context.WIFI_SERVICE);
                                name = wm.getConnectionInfo().getSSID();
                                // The regex removes one leading and one trailing double quote if
                                // present, so the SSID "\"Home\"" becomes Home, and unquoted names
                                // pass unchanged.
                                name = name.replaceAll("^\"|\"$", "");
                            }
                            break;
                        default:
                            name = info.getTypeName();
                    }
                }
            }
        }
        return name;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getLocale() {
        // Locale.toString joins language and country with an underscore, such as en_US.
        return locale.toString();
    }
}
