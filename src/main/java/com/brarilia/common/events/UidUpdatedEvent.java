package com.brarilia.common.events;

/**
 * Posted after the backend took the hardware id and the legacy ids were cleared.
 */
public class UidUpdatedEvent {
}
