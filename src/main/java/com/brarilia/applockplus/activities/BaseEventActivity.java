/*
 * Base activity that ties each subclass to the default EventBus and to ForegroundAppDetector. It
 * registers in onStart and unregisters in onStop, so CloseActivityEvent finishes only activities
 * that are between those two calls. While resumed it publishes its own class name as the
 * detector's default, and it clears that to an empty string on pause.
 */
package com.brarilia.applockplus.activities;

import android.graphics.PixelFormat;
import android.support.v7.app.AppCompatActivity;

import com.brarilia.applockplus.state.CloseActivityEvent;
import com.brarilia.common.preferences.ForegroundAppDetector;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public abstract class BaseEventActivity extends AppCompatActivity {
    private static String TAG = BaseEventActivity.class.getSimpleName();

    public BaseEventActivity self() {
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Paired with the unregister in onStop, so events arrive only while the activity is
            // started.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // registration failure is ignored
        }
    }

    // Finishes the activity when this event is posted
    @SuppressWarnings("UnusedParameters")
    public void onEventMainThread(CloseActivityEvent event) {
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared in onPause, so the name is set only while this activity is in the foreground.
        ForegroundAppDetector.setDefaultClassName(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ForegroundAppDetector.setDefaultClassName("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
