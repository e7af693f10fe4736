package com.brarilia.common.events;

/**
 * Event that carries no data.
 */
public class PlaceholderEvent {
}
