package com.brarilia.common.licensing.helper;

import com.brarilia.common.licensing.iab.SubscriptionDetails;

/**
 * Supplies the subscription details that a wallet purchase request carries.
 */
public interface ReceiptListener extends SubscriptionDetails {
}
