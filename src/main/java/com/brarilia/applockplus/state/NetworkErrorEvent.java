package com.brarilia.applockplus.state;

/**
 * EventBus event posted when a request failed for lack of network.
 */
public class NetworkErrorEvent {
}
