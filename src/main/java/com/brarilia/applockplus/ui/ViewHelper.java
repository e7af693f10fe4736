/*
 * Recursively enables or disables every descendant of a row, except views with the id switch_btn,
 * whose whole subtree is skipped.
 */
package com.brarilia.applockplus.ui;

import android.view.View;
import android.view.ViewGroup;

import com.brarilia.applockplus.R;

/**
 * Shows a lock-settings row as active or inactive: enables or disables the views inside the row
 * (icon, name, details). The row itself and its switch stay enabled, so they keep taking clicks.
 */
public class ViewHelper {

    public static void setRowEnabled(View row, boolean enabled) {
        if (row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The switch is checked before recursing, so nothing inside it is touched either,
                // and the row passed in is never changed itself.
                if (child.getId() != R.id.switch_btn) {
                    child.setEnabled(enabled);
                    setRowEnabled(child, enabled);
                }
            }
        }
    }
}
