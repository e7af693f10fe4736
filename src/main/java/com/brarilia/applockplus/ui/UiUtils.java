/*
 * Static helpers: one resolves a colour resource through the support library, and one reads the
 * status bar height from the platform's own resources.
 */
package com.brarilia.applockplus.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colour and window-size helpers for the main screen and its first-run overlay.
 */
public class UiUtils {

    public static int resolveColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The system status bar height in px, 0 when the platform does not declare one.
     */
    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name in the "android" package, and an id of 0 means it was
        // not found.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
