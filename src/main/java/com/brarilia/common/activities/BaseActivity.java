/*
 * Base for the app's activities. Each instance registers a receiver in onCreate that finishes the
 * activity when the application-termination broadcast arrives, and drops that receiver in
 * onDestroy. On every resume it reapplies the obscured-touch filtering chosen by TouchPolicy and
 * reports its own class name to ForegroundAppDetector, and onPause overwrites that name with an
 * empty one.
 */
package com.brarilia.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brarilia.common.preferences.ForegroundAppDetector;
import com.brarilia.common.preferences.TouchPolicy;

public abstract class BaseActivity extends FragmentActivity {
    private TerminationReceiver terminationReceiver;

    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        terminationReceiver = new TerminationReceiver();
        IntentFilter filter = new IntentFilter("com.brarilia.android.action.APPLICATION_TERMINATION");
        // A receiver is registered on every create, so the matching unregister in onDestroy is
        // required or the receiver outlives the activity.
        registerReceiver(terminationReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setFilterTouchesWhenObscured exists only from API level 9, so older devices skip the
        // filtering entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            View v = getWindow().getDecorView();
            if (TouchPolicy.allowsObscuredTouches(this)) {
                v.setFilterTouchesWhenObscured(false);
            } else {
                v.setFilterTouchesWhenObscured(true);
            }
        }
        ForegroundAppDetector.setDefaultClassName(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ForegroundAppDetector.setDefaultClassName("");
    }

    @Override
    protected void onDestroy() {
        unregisterQuietly(terminationReceiver);
        super.onDestroy();
    }

    // unregisters the receiver, ignoring any failure
    protected void unregisterQuietly(BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example on a second call; catching every exception keeps onDestroy
        // going.
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    private class TerminationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA surface once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
