/*
 * Toggle button that keeps the standard ToggleButton measurement, then forces a square of the
 * larger side.
 */
package com.brarilia.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class RoundToggleButton extends ToggleButton {
    public RoundToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundToggleButton(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, 120 by 48 becomes 120 by 120, whatever limits the measure specs set.
        int size = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(size, size);
        setText(getText());
    }
}
