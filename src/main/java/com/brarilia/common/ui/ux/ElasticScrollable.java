/*
 * Contract the dashboards use to register for scrolls and read the overscroll limit.
 */
package com.brarilia.common.ui.ux;

public interface ElasticScrollable {
    void setOnScrollListener(ElasticScrollListener scrollListener);

    int getMaxOverscrollDistance();
}
