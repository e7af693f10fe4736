/*
 * Always answers false, whatever the context, so every caller that filters obscured touches on
 * this answer always filters them.
 */
package com.brarilia.common.preferences;

import android.content.Context;

/**
 * Whether a screen takes touches while another window covers it. No setting of the app allows
 * them, so every screen filters them out.
 */
public class TouchPolicy {

    public static boolean allowsObscuredTouches(Context context) {
        return false;
    }
}
