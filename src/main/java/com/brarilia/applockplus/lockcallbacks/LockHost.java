package com.brarilia.applockplus.lockcallbacks;

import android.content.Context;

/**
 * Callbacks a lock screen uses to apply theme and mode to its host.
 */
public interface LockHost {

    /**
     * set the theme
     */
    void setTheme(int theme);

    /**
     * set the view mode
     */
    void setMode(int mode);

    /**
     * @return the current context
     */
    Context getContext();

}
