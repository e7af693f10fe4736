package com.brarilia.applockplus.state;

/**
 * EventBus event posted by LockDao after application rules were saved.
 */
public class ApplicationsChangedEvent {
}
