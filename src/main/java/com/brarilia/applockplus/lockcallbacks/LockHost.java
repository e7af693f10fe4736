package com.brarilia.applockplus.lockcallbacks;

import android.content.Context;

/**
 * Callbacks that a list row's taps reach its host through.
 */
public interface LockHost {

    /**
     * the lock icon of the row at this position was tapped
     */
    void onLockIconClicked(int position);

    /**
     * the row at this position was tapped
     */
    void onRowClicked(int position);

    /**
     * @return the current context
     */
    Context getContext();

}
