/*
 * Activity base that binds a parallax dashboard container after each setContentView call and hands
 * it the view stub ids registered through its setters. The ids live in one array indexed by
 * ViewStubType ordinal, and onCreate sets every slot to View.NO_ID. The setters must therefore run
 * after super.onCreate and before setContentView: earlier calls are overwritten by the fill, and
 * later ones are never read. The content must hold either the scroll-view or the list-view
 * dashboard container, or binding throws IllegalStateException.
 */
package com.brarilia.common.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brarilia.common.R;
import com.brarilia.common.ui.ux.ParallaxDashboard;
import com.brarilia.common.ui.ux.ParallaxListViewDashboard;
import com.brarilia.common.ui.ux.ParallaxScrollViewDashboard;

import java.util.Arrays;

public class ParallaxDashboardActivity extends BaseActivity {
    /**
     * the ordinal is used as index into the stub id array
     */
    public enum ViewStubType {
        /**
         * Reordering these constants changes which array slot each stub id uses; the array length
         * follows values().length, so adding a constant grows it automatically.
         */
        CONTENT, HEADER, HEADER_BACKGROUND, TOOLBAR, NOTIFICATION_BAR;

        public int getIndex() {
            return ordinal();
        }
    }

    private int[] viewStubIds = new int[ViewStubType.values().length];
    private ParallaxDashboard dashboardView = null;
    private boolean toolbarSticky;
    private boolean notificationBarSticky;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stub left unset reaches setupViews as NO_ID; the toolbar and notification-bar slots
        // have no setter in this class.
        Arrays.fill(viewStubIds, View.NO_ID);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding runs after super.setContentView so the container is already inflated and
        // findable, and each of the three overloads rebinds the same way.
        dashboardView = bindDashboardView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        dashboardView = bindDashboardView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        dashboardView = bindDashboardView();
    }

    /***
     * set the stub id for the content
     *
     * @param id
     */
    public void setContentStubId(int id) {
        viewStubIds[ViewStubType.CONTENT.getIndex()] = id;
    }

    /***
     * set the stub id for the header
     *
     * @param id
     */
    public void setHeaderStubId(int id) {
        viewStubIds[ViewStubType.HEADER.getIndex()] = id;
    }

    /***
     * set the stub id for the header background
     *
     * @param id
     */
    public void setHeaderBackgroundStubId(int id) {
        viewStubIds[ViewStubType.HEADER_BACKGROUND.getIndex()] = id;
    }

    private ParallaxDashboard bindDashboardView() {
        // The scroll-view container is tried first, and the list-view one is looked up only when
        // the scroll-view container is absent.
        ParallaxDashboard dashboard = (ParallaxScrollViewDashboard) findViewById(R.id.pxscrollview_dashboard_container);
        if (dashboard == null) {
            dashboard = (ParallaxListViewDashboard) findViewById(R.id.pxlistview_dashboard_container);
        }
        if (dashboard == null) {
            throw new IllegalStateException("Parallax dashboard layout has to be inflated before calling this method");
        }

        dashboard.setupViews(viewStubIds[ViewStubType.CONTENT.getIndex()],
                viewStubIds[ViewStubType.HEADER.getIndex()],
                viewStubIds[ViewStubType.HEADER_BACKGROUND.getIndex()],
                viewStubIds[ViewStubType.TOOLBAR.getIndex()],
                viewStubIds[ViewStubType.NOTIFICATION_BAR.getIndex()]);
        dashboard.setNotificationBarStickiness(notificationBarSticky);
        dashboard.setToolbarStickiness(toolbarSticky);

        return dashboard;
    }
}
