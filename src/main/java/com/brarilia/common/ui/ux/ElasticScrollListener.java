/*
 * Callback a dashboard registers on an elastic view to hear plain scrolls and overscrolls.
 */
package com.brarilia.common.ui.ux;

import android.view.View;

public interface ElasticScrollListener {
    void onScrolled(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
