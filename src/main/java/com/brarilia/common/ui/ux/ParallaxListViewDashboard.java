/*
 * Dashboard variant whose scrollable is an elastic list. The header layout becomes the list's
 * header row, and the top background, toolbar and notification bar come from stubs.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brarilia.common.R;

public class ParallaxListViewDashboard extends ParallaxDashboard {
    public ParallaxListViewDashboard(final Context context) {
        super(context);
    }

    public ParallaxListViewDashboard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initViews() {
        // The layout must hold an ElasticListView with this id; its scroll callbacks come back to
        // this dashboard.
        scrollable = (ElasticListView) findViewById(R.id.pxlistview_elastic_listview);
        scrollable.setOnScrollListener(this);
        bottomOverscrollBg = findViewById(R.id.pxlistview_bottom_overscroll_bg_view);
    }

    @Override
    public void setupViews(final int contentLayoutId, final int headerLayoutId, final int topOverscrollLayoutId, final int toolbarLayoutId, final int notificationBarLayoutId) {

        // A content layout is rejected, so callers pass -1; the list's rows serve as the content.
        if (contentLayoutId != -1) {
            throw new RuntimeException("Content layout is not applicable for parallax list view dashboard");
        }

        // Inflated with no parent, so the header root's layout attributes are not resolved against
        // a container.
        final View headerView = inflate(getContext(), headerLayoutId, null);
        ((ElasticListView) scrollable).addHeaderView(headerView);

        topOverscrollBg = inflateStub(R.id.pxlistview_top_overscroll_bg_stub, topOverscrollLayoutId);
        toolbarView = inflateStub(R.id.pxlistview_toolbar_stub, toolbarLayoutId);
        notificationBarView = inflateStub(R.id.pxlistview_nofitication_bar_stub, notificationBarLayoutId);

        updateLayout();
    }

    @Override
    public void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // Only records the position; unlike the base class, it does not change the bottom
        // background's visibility.
        this.scrollY = scrollY;
    }
}
