package com.calnolin.BillingHelper;

/**
 * The outcome of a billing operation: a response code (the protocol's, or the helper's own negative
 * ones) and a message that names it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The message names its code, e.g. "User canceled. (response: -1005:User Cancelled)".
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only the protocol's OK counts as success. Every helper code is negative and so is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
