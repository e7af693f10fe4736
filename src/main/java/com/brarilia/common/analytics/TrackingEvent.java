package com.brarilia.common.analytics;

/**
 * Parts are joined with underscores: prefix "app", category "launch" and action "setup" give
 * "app_launch_setup".
 */
public class TrackingEvent {

    private String eventName;

    private String category;

    /**
     * Builds a TrackingEvent with the {@code eventName} built as {@code
     * <eventNamePrefix>_<category>_<action>}.
     *
     * @param eventNamePrefix The constant part of all event names for an app.
     * @param category The event category. Choose different categories for events
     *                 of different type that relate to a similar action (ex, app launch).
     * @param action The event action (ex, licensing, setup).
     */
    public TrackingEvent(String eventNamePrefix, String category, String action) {
        this(category, buildEventName(eventNamePrefix, category, action));
    }

    /**
     * Takes the category first and an already complete event name. Both are Strings, so swapped
     * arguments still compile.
     */
    protected TrackingEvent(String category, String eventName) {
        this.eventName = eventName;
        this.category = category;
    }

    private static String buildEventName(String eventNamePrefix, String category, String action) {
        return eventNamePrefix + "_" + category + "_" + action;
    }

    public String getEventName() {
        return eventName;
    }
}
