/*
 * Holds DEBUG, which evaluates to true; DebugSettings copies it as its starting value.
 */
package com.brarilia.common;

public final class DebugFlags {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
