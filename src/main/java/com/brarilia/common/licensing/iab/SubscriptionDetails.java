/*
 * Two getters a purchase request reads: the subscription type name and its runtime as an int.
 */
package com.brarilia.common.licensing.iab;

/**
 * Type and runtime of a subscription, sent along with its purchase.
 */
public interface SubscriptionDetails {
    String getSubscriptionType();

    int getRuntime();
}
