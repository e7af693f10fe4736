// Stand-in for the Facebook SDK's ShareDialog in this build: the dialog can always be shown, but nothing
// is posted to Facebook here, so showing it reports a cancelled share on the main thread. The content last
// shown is kept for a test to read (getLastShown, this stand-in's own).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    /**
     * Static, so shared by every dialog and kept until the next show.
     */
    private static ShareContent lastShown;

    private FacebookCallback<Sharer.Result> callback;

    /**
     * The activity is ignored, and no dialog ever appears on screen.
     */
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public static ShareContent getLastShown() {
        return lastShown;
    }

    public void show(ShareContent content) {
        lastShown = content;
        final FacebookCallback<Sharer.Result> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }
}
