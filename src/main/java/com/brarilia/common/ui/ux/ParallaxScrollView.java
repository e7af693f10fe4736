/*
 * A scroll view that makes the first of two content groups at least half the screen tall. After
 * normal measuring, it checks that the single container child holds exactly two groups. When the
 * first group is shorter than half the screen, it is remeasured to exactly that height. The second
 * group keeps its measured height, and the container is remeasured to their sum.
 */
package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

public class ParallaxScrollView extends ElasticScrollView {
    DisplayMetrics displayMetrics = new DisplayMetrics();

    public ParallaxScrollView(final Context context) {
        super(context);
    }

    public ParallaxScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Screen size is read from the Activity on every measure, so the context must be an
        // Activity.
        final int halfScreenHeight = displayMetrics.heightPixels / 2;
        final ViewGroup container = (ViewGroup) getChildAt(0);

        if (container.getChildCount() != 2) {
            throw new IllegalStateException("ParrallaxScrollView takes exactly 2 child views in the container.");
        }

        final ViewGroup vg1 = (ViewGroup) container.getChildAt(0);

        // Example: a 1920 px screen gives 960, so a 600 px first group becomes 960, and with a
        // 1500 px second group the container becomes 2460.
        if (vg1.getMeasuredHeight() < halfScreenHeight) {
            measureGroup(vg1, halfScreenHeight, widthMeasureSpec);
            final ViewGroup vg2 = (ViewGroup) container.getChildAt(1);
            final int g2ReduceHeight = (halfScreenHeight - halfScreenHeight);
            final int g2TargetHeight = vg2.getMeasuredHeight() + g2ReduceHeight;
            measureGroup(vg2, g2TargetHeight, widthMeasureSpec);
            measureGroup(container, halfScreenHeight + g2TargetHeight, widthMeasureSpec);
        }
    }

    private void measureGroup(final ViewGroup vg, final int h, final int wms) {
        // Width follows the parent's width spec and the group's layout width with no padding;
        // height is forced to exactly h.
        final int widthSpec = ViewGroup.getChildMeasureSpec(wms, 0, vg.getLayoutParams().width);
        final int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        vg.measure(widthSpec, heightSpec);
    }
}
