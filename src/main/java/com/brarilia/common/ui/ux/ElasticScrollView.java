/*
 * A ScrollView that overscrolls by a distance set in the layout, forwards scroll events to one
 * ElasticScrollListener and, on Lollipop and later, springs back after being pulled past either
 * end. onTouchEvent tracks whether a finger is down. onOverScrolled records where the content
 * should settle and posts settleRunnable. That runnable smooth-scrolls to the recorded position
 * only when no finger is down. Honeycomb and Gingerbread checks gate attribute reading and
 * overscroll handling, as in the list variant.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ElasticScrollView extends ScrollView implements ElasticScrollable {
    private ElasticScrollListener scrollListener;
    private int maxOverscrollDistance = 0;

    /**
     * True between a down or move event and the following up or cancel. settleRunnable reads it so
     * that it never scrolls while the user's finger is down.
     */
    private boolean touching = false;

    /*
     * the distance which is used for the overscroll animation
     */
    private int targetScroll = 0;

    /*
     * this is needed in order for the overscroll animation to start after the
     * user gives up the touch input
     */
    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            // When a finger is still down, this run does nothing, and the settle waits for a later
            // overscroll callback to post the runnable again.
            if (!touching) {
                smoothScrollTo(getScrollX(), targetScroll);
            }
        }
    };

    public ElasticScrollView(final Context context) {
        super(context);
    }

    public ElasticScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ElasticScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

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

    @Override
    public void setOnScrollListener(final ElasticScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setOverScrollMode(OVER_SCROLL_ALWAYS);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, int maxOverScrollY, final boolean isTouchEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The configured distance replaces the limit only when the layout set a positive
            // value.
            maxOverScrollY = maxOverscrollDistance > 0 ? maxOverscrollDistance : maxOverScrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        return false;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, boolean clampedY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

            if (scrollListener != null) {
                scrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            }

            // Springing back happens only on Lollipop and later; earlier versions leave the
            // position to the platform.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scrollY <= 0) {
                    // scrolled to top
                    targetScroll = 0;
                    // Removing the pending runnable before reposting keeps a single settle queued,
                    // 50 ms after the latest overscroll event. The bottom branch below does the
                    // same.
                    removeCallbacks(settleRunnable);
                    postDelayed(settleRunnable, 50L);
                } else {
                    final int h = getHeight();
                    final int innerh = getChildAt(0).getHeight();

                    // dangerzone is the largest normal scroll offset. Example: a view 1000 px tall
                    // with a 2500 px child gives 1500, so a scrollY of 1600 is past the bottom and
                    // the view settles back to 1500.
                    final int dangerzone = innerh - h;

                    if (dangerzone - scrollY < 0) {
                        // scrolled to bottom
                        targetScroll = dangerzone;
                        removeCallbacks(settleRunnable);
                        postDelayed(settleRunnable, 50L);
                    }
                }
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
     * Always claims vertical scrollability, at either end, whatever the content position.
     */
    @Override
    public boolean canScrollVertically(final int direction) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The touch state is only recorded here; every event is still passed on to ScrollView's
        // own handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // finger is on the screen; a drag from a clickable child reaches here as moves only
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // finger is off the screen
                touching = false;
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }
}
