package com.brarilia.common.preferences;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableTints {

    /**
     * A null drawable is ignored.
     */
    public static void setTint(Drawable drawable, int tintColor) {
        if (drawable != null) {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Alpha is a 0..1 fraction scaled by 255 and truncated, so 0.5 gives 127. The RGB channels are
     * kept.
     */
    public static int withAlpha(int color, float alpha) {
        return Color.argb((int) (alpha * 255f),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
