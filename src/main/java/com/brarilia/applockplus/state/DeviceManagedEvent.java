package com.brarilia.applockplus.state;

/**
 * EventBus event posted after the device was put in managed state.
 */
public class DeviceManagedEvent {
}
