/*
 * Lists the app's selectable features. Each one is bound to a title string, a description string
 * and an icon drawable resource ID, and the getters hand these IDs to whatever displays the
 * feature.
 */
package com.brarilia.applockplus.data;

import com.brarilia.applockplus.R;

/**
 * Feature is a data model which represents a generic model
 * of AppLock+ features.
 *
 */
public enum Feature {

    /**
     * The constructor takes the arguments in the order title, details, icon.
     */
    GEO_LOCK(R.string.geo_lock, R.string.geo_lock_details, R.drawable.geo_lock_green),
    SCHEDULED_LOCK(R.string.scheduled_lock, R.string.scheduled_lock_details, R.drawable.scheduled_lock_green),
    AD_FREE(R.string.ad_free, R.string.ad_free_details, R.drawable.no_ads);

    private int mTitleResId;
    private int mDescResId;
    private int mIconResId;

    private Feature(int titleId, int descId, int iconId) {
        mTitleResId = titleId;
        mDescResId = descId;
        mIconResId = iconId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getDescResId() {
        return mDescResId;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
