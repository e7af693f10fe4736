/*
 * Maps six fixed package names to string resource ids and resolves them to text through a Context.
 * Three app-store packages share one message, two installer packages share another, and the
 * settings package has its own.
 */
package com.brarilia.common.constants;

import android.content.Context;

import com.brarilia.common.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RecommendedAppMessages {
    /**
     * The map is filled once in the initializer of an anonymous HashMap subclass, and lookups use
     * the exact package name.
     */
    private static Map<String, Integer> messagesByPackage = new HashMap<String, Integer>() {{
        put("com.android.vending", R.string.recommended_app_prevent_install_or_uninstall);
        put("com.amazon.venezia", R.string.recommended_app_prevent_install_or_uninstall);
        put("com.sec.android.app.samsungapps", R.string.recommended_app_prevent_install_or_uninstall);

        put("com.android.packageinstaller", R.string.recommended_app_prevent_uninstall);
        put("com.android.settings", R.string.recommended_app_prevent_uninstall_or_settings_change);
        put("com.google.android.packageinstaller", R.string.recommended_app_prevent_uninstall);
    }};

    public static boolean containsPackage(String packageName) {
        return messagesByPackage.containsKey(packageName);
    }

    public static String getMessage(Context context, String packageName) {
        Integer resource = messagesByPackage.get(packageName);
        // An unknown package gives an empty string rather than null.
        return resource != null ? context.getString(resource) : "";
    }

    public static Set<String> getPackageNames() {
        // This returns the map's live key view, not a copy, so removing a name from it also
        // removes that name's message.
        return messagesByPackage.keySet();
    }
}
