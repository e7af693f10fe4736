// Stand-in for the Facebook SDK's ShareApi in this build: nothing can be posted to Facebook here, so a
// share reports an error on the main thread.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

public final class ShareApi {

    public static void share(ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The content is never read.
                callback.onError(new FacebookException("Facebook is not reachable in this build"));
            }
        });
    }
}
