package com.brarilia.common.events;

/**
 * Posted after the stored user avatar was replaced by the downloaded profile picture.
 */
public class ProfileUpdatedEvent {
}
