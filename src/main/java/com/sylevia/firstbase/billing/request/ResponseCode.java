package com.sylevia.firstbase.billing.request;

/**
 * The store's answer to a billing request. The ordinal is the store's response code.
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /** Codes the store does not define count as RESULT_ERROR. */
    public static ResponseCode valueOf(int code) {
        if (code < 0 || code >= values().length) {
            return RESULT_ERROR;
        }
        return values()[code];
    }
}
