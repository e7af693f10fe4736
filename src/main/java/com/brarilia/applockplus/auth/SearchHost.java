/*
 * Contract for activities that host a search view whose query text a fragment consumes.
 */
package com.brarilia.applockplus.auth;

import android.support.v7.widget.SearchView;

public interface SearchHost {
    void onSearchReady();
    void setSearchListener(SearchView.OnQueryTextListener listener);
}
