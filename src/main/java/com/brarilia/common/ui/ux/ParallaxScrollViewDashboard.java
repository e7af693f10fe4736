/*
 * Dashboard variant around an elastic scroll view whose content, header, top background, toolbar
 * and notification bar all come from stubs. The header moves at half the scroll speed over the
 * base translation captured in updateLayout. The bottom overscroll background takes the content's
 * background color. Overscroll positions are shifted by the gap between screen height and content
 * height before the base class decides whether to show the bottom background.
 */
package com.brarilia.common.ui.ux;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ParallaxScrollViewDashboard extends ParallaxDashboard {
    private View scrollContent;
    private View contentView;
    private View headerView;
    private ScrollView scrollView;
    private float headerOffset = 0;

    public ParallaxScrollViewDashboard(final Context context) {
        super(context);
    }

    public ParallaxScrollViewDashboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        scrollable = (ElasticScrollView) findViewById(R.id.pxscrollview_elastic_scrollview);
        scrollable.setOnScrollListener(this);

        scrollView = (ScrollView) scrollable;
        // The scroll view's single child, whose height is used to offset overscroll positions.
        scrollContent = scrollView.getChildAt(0);
        bottomOverscrollBg = findViewById(R.id.pxscrollview_bottom_overscsroll_bg_view);
    }

    @Override
    public void setupViews(final int contentLayoutId, final int headerLayoutId, final int topOverscrollLayoutId, final int toolbarLayoutId, final int notificationBarLayoutId) {
        contentView = inflateStub(R.id.pxscrollview_content_stub, contentLayoutId);
        headerView = inflateStub(R.id.pxscrollview_header_stub, headerLayoutId);

        topOverscrollBg = inflateStub(R.id.pxscrollview_top_overscroll_bg_stub, topOverscrollLayoutId);
        toolbarView = inflateStub(R.id.pxscrollview_toolbar_stub, toolbarLayoutId);
        notificationBarView = inflateStub(R.id.pxscrollview_nofitication_bar_stub, notificationBarLayoutId);

        updateLayout();
    }

    @Override
    public void onScrolled(final View view, final int l, final int t, final int oldl, final int oldt) {
        // The header translation is set before the base class handles backgrounds and bars. For
        // example, t = 300 moves the header 150 from its base.
        setTranslation(headerView, headerOffset + ((0.5f) * t));
        super.onScrolled(view, l, t, oldl, oldt);
    }

    @Override
    public void onOverScrolled(final int scrollX, int scrollY, final boolean clampedX, final boolean clampedY) {
        this.scrollY = scrollY;

        if (scrollContent != null) {
            // Example: with a 1920 px screen and 2400 px content, scrollY 600 stores 120, so the
            // bottom background shows. scrollY 300 stores -180 and keeps it hidden.
            this.scrollY += (screenHeight - scrollContent.getHeight());
        }

        // The base receives the raw scrollY as its argument alongside the adjusted field.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void updateLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // These steps run before super.updateLayout, which sizes the bottom background and
            // sets the top background's base.
            if (contentView != null) {
                final Drawable background = contentView.getBackground();
                applyBackground(bottomOverscrollBg, background);
            }

            if (headerView != null) {
                headerOffset = getTranslation(headerView);
            }
        }

        super.updateLayout();
    }

    @SuppressLint("NewApi")
    protected void applyBackground(final View view, final Drawable background) {
        // Only a ColorDrawable yields a color. Any other drawable leaves color at 0, which is
        // transparent and is still applied.
        if ((view != null) && (background != null)) {
            int color = 0;
            if (background instanceof ColorDrawable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    color = ((ColorDrawable) background).getColor();
                } else {
                    final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                    final Canvas canvas = new Canvas(bitmap);
                    final View v = new View(getContext());
                    v.draw(canvas);
                    color = bitmap.getPixel(0, 0);
                    bitmap.recycle();
                }
            }

            view.setBackgroundColor(color);
        }
    }
}
