package com.brarilia.common.licensing.models.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * It carries the billing result describing the failure.
 */
public class IabException extends Exception {
    BillingResult mResult;

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * Every constructor ends here. The exception message is always the result's message, so it
     * already includes the response-code text.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public BillingResult getResult() {
        return mResult;
    }
}
