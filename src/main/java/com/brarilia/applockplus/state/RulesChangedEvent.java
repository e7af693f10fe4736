package com.brarilia.applockplus.state;

/**
 * EventBus event posted by LockedAppManager after lock rules were added or saved.
 */
public class RulesChangedEvent {
}
