package com.brarilia.applockplus.state;

/**
 * EventBus event asking open screens to close; ApplockApp.killAppWhenIdle posts it before ending the process.
 */
public class CloseActivityEvent {
}
