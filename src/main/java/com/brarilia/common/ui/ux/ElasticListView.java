/*
 * A ListView whose content can be pulled past its ends by a distance set in the layout. It
 * forwards scroll and overscroll events to one ElasticScrollListener. The distance is read from
 * XML at construction, and overscroll mode is forced on once inflation finishes. Each time the
 * list overscrolls, overScrollBy substitutes the configured limit. onScrollChanged and
 * onOverScrolled both report to the registered listener, which the dashboards use to move their
 * own views.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brarilia.common.R;

public class ElasticListView extends ListView implements ElasticScrollable {
    private ElasticScrollListener scrollListener;
    /**
     * Overscroll limit in pixels, where 0 keeps the platform's own limit. It stays 0 when the view
     * is built from code or runs below Honeycomb, because no attributes are read then.
     */
    private int maxOverscrollDistance = 0;

    public ElasticListView(final Context context) {
        super(context);
    }

    public ElasticListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ElasticListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Reads maxOverscrollDistance from the ElasticScrollView styleable, which the scroll view
     * variant also uses, defaulting to 0 when the attribute is absent. The TypedArray is recycled
     * once the value is copied out.
     */
    private void readAttributes(final AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
            maxOverscrollDistance = styleAttrs.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);
            styleAttrs.recycle();
        }
    }

    @Override
    public int getMaxOverscrollDistance() {
        return maxOverscrollDistance;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // OVER_SCROLL_ALWAYS lets the list overscroll even when all its items fit on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setOverScrollMode(OVER_SCROLL_ALWAYS);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, int maxOverScrollY, final boolean isTouchEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // For example, a configured 150 px replaces whatever limit the list passed in, while 0
            // keeps the passed-in limit. Below Gingerbread nothing is forwarded, and false reports
            // that no clamping happened.
            maxOverScrollY = maxOverscrollDistance > 0 ? maxOverscrollDistance : maxOverScrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        return false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

            // The listener is optional; with none set, only the platform handling runs.
            if (scrollListener != null) {
                scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Always reports that it can scroll, in either direction, even at the top or bottom of the
     * list.
     */
    @Override
    public boolean canScrollVertically(final int direction) {
        return true;
    }

    @Override
    public void setOnScrollListener(final ElasticScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
