/*
 * A list that uses its single header view as a parallax image, translating it by half of each
 * scroll or overscroll on top of the translation it had when added. Before the scroll reaches the
 * listener, onScrollChanged turns item positions into an estimated pixel offset. This is needed
 * because a list scrolling its rows does not change its own scroll values.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class ParallaxListView extends ElasticListView {
    private View headerView;
    private float headerOffset = 0;

    public ParallaxListView(final Context context) {
        super(context);
    }

    public ParallaxListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addHeaderView(final View v) {
        super.addHeaderView(v);
        // Only one header is allowed because applyParallax moves a single headerView.
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        headerView = v;
        // The header's translation at this point becomes the base that parallax adds to.
        headerOffset = getTranslation(headerView);
    }

    @Override
    public void addHeaderView(final View v, final Object data, final boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        headerView = v;
        headerOffset = getTranslation(headerView);
    }

    @Override
    protected void onScrollChanged(final int l, int t, final int oldl, final int oldt) {
        final View c = getChildAt(0);
        if (c != null) {
            /*
             * Estimate the scroll y from the first visible child's top, the
             * header translation and the height of the child times the first
             * visible position.
             */
            t = -c.getTop() + (int) getTranslation(headerView);
            // Example: first visible position 3, items 200 px tall, the first child's top at -50
            // and no header translation give 600 + 50 = 650. Rows of unequal height make this only
            // an estimate.
            final int firstPosition = getFirstVisiblePosition();
            final int item = c.getHeight() * firstPosition;
            t = item + t;
        }

        super.onScrollChanged(l, t, oldl, oldt);

        // While the header's top is at or above the list's top, the header moves by half that
        // distance.
        final int overScrolled = -headerView.getTop();
        if (overScrolled >= 0) {
            applyParallax(overScrolled);
        }
    }

    @SuppressLint("NewApi")
    private float getTranslation(final View v) {
        if ((v == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            return 0;
        }

        return v.getTranslationY();
    }

    @SuppressLint("NewApi")
    private void setTranslation(final View v, final float t) {
        if ((v == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            return;
        }

        v.setTranslationY(t);
    }

    @Override
    public void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // At the top, overscroll gives a negative scrollY, so the header moves by half of it. For
        // example, -80 gives -40.
        applyParallax(scrollY);
    }

    private void applyParallax(final int scrollY) {
        if (headerView != null) {
            setTranslation(headerView, headerOffset + ((0.5f) * scrollY));
        }
    }
}
