package com.brarilia.applockplus.state;

/**
 * EventBus event posted after the install referrer and its e-mail were stored.
 */
public class ReferrerUpdatedEvent {
}
