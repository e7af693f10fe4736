/*
 * A base layout that pairs an elastic scrolling view with a parallax top background, a bottom
 * overscroll background, and a toolbar and notification bar that hide as content scrolls away.
 * Inflation calls the subclass's initViews, which finds the scrollable and registers this
 * dashboard as its listener. setupViews then fills the stubs and calls updateLayout, which needs
 * that scrollable. After that, scroll callbacks drive translations and visibility, and subclasses
 * feed scrollY through onOverScrolled.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

public abstract class ParallaxDashboard extends RelativeLayout implements ElasticScrollListener {
    protected ElasticScrollable scrollable;
    protected View toolbarView;
    protected View notificationBarView;
    protected View topOverscrollBg;
    protected View bottomOverscrollBg;
    protected int screenHeight;

    /**
     * Last overscroll position stored by subclasses. onOverScrolled shows the bottom background
     * only while this value is positive.
     */
    protected int scrollY;
    /**
     * Base translation of the top background, computed in updateLayout; scroll translation is
     * added to it.
     */
    protected float parallaxOffset = 0;
    private boolean toolbarSticky;
    private boolean notificationSticky;

    public ParallaxDashboard(final Context context) {
        super(context);
    }

    public ParallaxDashboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();

        // The context must be an Activity, otherwise the cast on the next line throws during
        // inflation.
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
    }

    public abstract void setupViews(int contentLayoutId, int headerLayoutId, int topOverscrollLayoutId, int toolbarLayoutId, int notificationBarLayoutId);

    protected abstract void initViews();

    @Override
    public void onScrolled(final View view, final int l, final int t, final int oldl, final int oldt) {
        // The top background moves up at half the scroll speed from its base. Example: a base of
        // -100 and t = 40 give -120.
        setTranslation(topOverscrollBg, parallaxOffset + (-0.5f * t));

        // Bars that are not sticky hide as the content scrolls. The notification bar is set to
        // GONE and the toolbar to INVISIBLE.
        if (notificationSticky == false) {
            updateVisibility(notificationBarView, t, true);
        }

        if (toolbarSticky == false) {
            updateVisibility(toolbarView, t, false);
        }
    }

    @Override
    public void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // Both the incoming scrollY and the stored field must be positive. The background
        // therefore shows only when the subclass has stored a positive overscroll position.
        final boolean showBottomOverscrollBg = scrollY > 0 && this.scrollY > 0;
        bottomOverscrollBg.setVisibility(showBottomOverscrollBg ? View.VISIBLE : View.INVISIBLE);
    }

    protected View inflateStub(final int stubId, final int layoutId) {
        // -1 means there is no layout for this slot. A missing stub, such as one already inflated
        // and replaced, also yields null.
        if (layoutId != -1) {
            final ViewStub stub = (ViewStub) findViewById(stubId);
            if (stub != null) {
                stub.setLayoutResource(layoutId);
                return stub.inflate();
            }
        }

        return null;
    }

    protected void updateLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int maxScrollDistance = scrollable.getMaxOverscrollDistance();
            // The cast assumes the bottom background sits in a RelativeLayout.
            final LayoutParams layoutParams = (LayoutParams) bottomOverscrollBg.getLayoutParams();
            // The bottom background is made 10% taller than the overscroll limit. For example, a
            // limit of 200 px gives 220 px, so it exceeds any gap that limit allows.
            layoutParams.height = (int) (maxScrollDistance * 1.1f);
            bottomOverscrollBg.setLayoutParams(layoutParams);

            if (topOverscrollBg != null) {
                parallaxOffset = getTranslation(topOverscrollBg);
                // Shifts the top background up by half the limit from its current translation. For
                // example, translation 0 and a limit of 200 give a base of -100.
                parallaxOffset -= (scrollable.getMaxOverscrollDistance() * 0.5f);

                setTranslation(topOverscrollBg, parallaxOffset);
            }
        }
    }

    @SuppressLint("NewApi")
    protected void setTranslation(final View view, final float translation) {
        if ((view != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setTranslationY(translation);
        }
    }

    @SuppressLint("NewApi")
    protected float getTranslation(final View view) {
        if ((view != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return view.getTranslationY();
        }

        return 0;
    }

    protected void updateVisibility(final View view, final int scrollY, final boolean hideByTransition) {
        if (view == null) {
            return;
        }

        // The view counts as scrolled away once the scroll exceeds its own height.
        final boolean isScrolledOffscreen = scrollY > view.getHeight();
        if (isScrolledOffscreen) {
            setVisibilityIfChanged(view, hideByTransition ? View.GONE : View.INVISIBLE);
        } else if (wasHiddenByScroll(view)) {
            setVisibilityIfChanged(view, View.VISIBLE);
        }
    }

    private void setVisibilityIfChanged(final View view, final int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            // The view's tag stores the last visibility set here, and wasHiddenByScroll reads it
            // back. Other code must not put a non-Integer tag on these views, or the cast there
            // throws.
            view.setTag(visibility);
        }
    }

    private boolean wasHiddenByScroll(final View view) {
        final Integer visibility = (Integer) view.getTag();
        return visibility != null ? visibility == View.INVISIBLE || visibility == View.GONE : false;
    }

    public void setToolbarStickiness(final boolean sticky) {
        toolbarSticky = sticky;
    }

    public void setNotificationBarStickiness(final boolean sticky) {
        notificationSticky = sticky;
    }

    public float getParallaxMultiplier() {
        return 0.5f;
    }

    public int getMaxOverscrollDistance() {
        return scrollable.getMaxOverscrollDistance();
    }
}
