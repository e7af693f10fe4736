package com.brarilia.applockplus.state;

/**
 * EventBus event posted by LockDao after groups were saved.
 */
public class GroupsChangedEvent {
}
