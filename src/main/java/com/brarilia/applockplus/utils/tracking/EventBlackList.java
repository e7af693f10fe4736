/*
 * Filters outgoing analytics events by name against a list stored in shared preferences under
 * TRACKING_BLACK_LIST. One instance acts as the tracker's EventFilter. The parsed list is cached
 * in a static JSONArray, and clearBlackList empties it so that the next check reloads it.
 */
package com.brarilia.applockplus.utils.tracking;

import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.common.analytics.MixpanelTracker;
import com.brarilia.common.analytics.TrackingEvent;
import com.brarilia.common.preferences.SharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;

public class EventBlackList implements MixpanelTracker.EventFilter {
    private static String TAG = EventBlackList.class.getSimpleName();
    /**
     * An empty array means not loaded, so an empty stored list is read again on every check.
     */
    private static JSONArray blackListedEvents = new JSONArray();
    private static EventBlackList instance = null;

    private EventBlackList() {
    }

    public static EventBlackList getInstance() {
        if (instance == null) {
            instance = new EventBlackList();
        }
        return instance;
    }

    @Override
    public boolean accept(TrackingEvent event) {
        // true lets the event through.
        return !isBlackListed(event.getEventName());
    }

    private boolean isBlackListed(String itemName) {
        if (blackListedEvents.length() == 0) {
            blackListedEvents = loadBlackList();
        }

        return containsEvent(itemName);
    }

    private boolean containsEvent(String itemName) {
        try {
            for (int i = 0; i < blackListedEvents.length(); i++) {
                // Exact, case-sensitive match; a JSONException stops the scan, and the name then
                // counts as not listed.
                if (itemName.equals(blackListedEvents.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException ignored) {}
        return false;
    }

    private JSONArray loadBlackList() {
        JSONArray jsonArray;
        String serList = SharedPrefs.getString(ApplockApp.getInstance(), "TRACKING_BLACK_LIST");
        // A missing, empty or unparsable value gives an empty array, so nothing is filtered.
        if (TextUtils.isEmpty(serList)) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(serList);
            } catch (JSONException exc) {
                jsonArray = new JSONArray();
            }
        }
        return jsonArray;
    }

    public static void clearBlackList() {
        blackListedEvents = new JSONArray();
    }
}
