package com.brarilia.common.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.brarilia.common.preferences.SharedPrefs;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * Wrapper over MixPanel
 */
public class MixpanelTracker {

    /**
     * Single instance for the whole process, set once by initialize and returned by getInstance.
     */
    private static MixpanelTracker instance = null;

    private static final String TAG = MixpanelTracker.class.getSimpleName();

    private Context context;

    private MixpanelAPI mixpanel = null;

    private EventFilter filter;

    /**
     * An empty or null project token is rejected before any client is created. A null filter means
     * every event is accepted.
     */
    private MixpanelTracker(Context context, String projectToken, EventFilter filter) {
        if (TextUtils.isEmpty(projectToken)) {
            throw new IllegalArgumentException("Invalid initialization arguments");
        }
        this.context = context;
        mixpanel = MixpanelAPI.getInstance(context, projectToken);
        this.filter = filter;
    }

    /**
     * Throws until initialize has run at least once.
     */
    public static MixpanelTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Mixpanel was not initialized yet");
        }
        return instance;
    }

    /**
     * Only the first call creates the tracker; later calls with another token or filter are
     * ignored. The application context is kept so no activity is retained.
     */
    public static void initialize(Context context, String projectToken, EventFilter filter) {
        if (instance == null) {
            instance = new MixpanelTracker(context.getApplicationContext(), projectToken, filter);
        }
    }

    public void track(TrackingEvent event) {
        track(event, null);
    }

    public void track(TrackingEvent event, JSONObject props) {
        boolean accepted = (filter != null) ? filter.accept(event) : true;
        if (accepted && mixpanel != null) {
            mixpanel.track(event.getEventName(), props);
        }
    }

    public void timeEvent(TrackingEvent event) {
        boolean accepted = (filter != null) ? filter.accept(event) : true;
        if (accepted && mixpanel != null) {
            mixpanel.timeEvent(event.getEventName());
        }
    }

    public void trackEvent(TrackingEvent event) {
        boolean accepted = (filter != null) ? filter.accept(event) : true;
        if (accepted && mixpanel != null) {
            mixpanel.track(event.getEventName());
        }
    }

    /**
     * Caps how often an event is tracked, with the count kept in shared preferences across runs.
     * Event "App_Open" uses key "tracking_app_open_limit", so names differing only in case share
     * one count. With threshold 3 the first three calls pass; a threshold of zero or less blocks
     * every call.
     */
    public void trackLimited(TrackingEvent event,
                             JSONObject props, int threshold) {
        String preferenceKey = "tracking_" + event.getEventName().toLowerCase() + "_limit";
        int trackingCount = SharedPrefs.getIntWithDefault(context, preferenceKey, 0) + 1;

        if (trackingCount <= threshold) {
            track(event, props);
            // Saved whenever track was reached, whether or not the filter accepted the event.
            // Calls past the threshold leave the count unchanged.
            SharedPrefs.putInt(context, preferenceKey, trackingCount);
        }
    }

    public void identify(String id) {
        // This call is necessary if you want to identify or anyhow use the people API.
        // It registers the unique id that will be used for all people updates (e.g. setting or
        // incrementing properties) and for event tracking.
        if (id != null) {
            mixpanel.identify(id);

            // Note : Make sure that you don't ever call .identify() multiple times with different
            // distinct_id values.
            mixpanel.getPeople().identify(id);
        } else {
            // If you want to cut all ties from this user instance
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
        }
    }

    public void alias(String alias, String original) {
        // Tag all future events.
        mixpanel.alias(alias, original);
    }

    public MixpanelAPI.People getPeople() {
        return mixpanel.getPeople();
    }

    public void flush() {
        if (mixpanel != null) {
            mixpanel.flush();
        }
    }

    public interface EventFilter {

        /**
         * Called before tracking an event to determine if it should be actually tracked or not.
         *
         * @param event event to be tracked
         * @return whether the event should be tracked or not
         */
        boolean accept(TrackingEvent event);
    }
}
