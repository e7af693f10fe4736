/*
 * Maps a boolean to VISIBLE or GONE, so callers need no conditional.
 */
package com.brarilia.applockplus.ui;

import android.view.View;

/**
 * Shows or hides a view (a hidden view takes no space).
 */
public class ViewUtils {

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
