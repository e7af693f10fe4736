package com.brarilia.applockplus.state;

/**
 * EventBus event posted after the app's data was wiped.
 */
public class AppDataWipedEvent {
}
