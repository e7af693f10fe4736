/*
 * Mutable debug flag seeded from DebugFlags.DEBUG; setDebug overwrites it for every reader of the
 * static field.
 */
package com.brarilia.common;

public class DebugSettings {
    public static boolean debug = DebugFlags.DEBUG;

    public static void setDebug(boolean isDebugEnabled) {
        debug = isDebugEnabled;
    }
}
