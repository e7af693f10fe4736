/*
 * Small UI helpers: short toasts from a string or string resource, and a recursive enable switch.
 * The switch walks a view tree depth-first, setting each view before its children.
 */
package com.brarilia.common.preferences;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class Toaster {

    public static void show(Context context, int resText) {
        // The resource is resolved first, so both overloads show the same short toast.
        show(context, context.getString(resText));
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Enables or disables a row together with every view inside it.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabled(group.getChildAt(i), enabled);
            }
        }
    }
}
