/*
 * Annotation type used only to hold int constants for response codes. The values from 0 to 12, and
 * -1 and -2, match the billing library's own response codes. The codes from -100 downward are this
 * plugin's own.
 */
package com.obtefen.googleBillingSystem.customDataContracts;

public @interface CustomResponseCode {
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int DEVELOPER_ERROR = 5;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
    int ITEM_NOT_OWNED = 8;
    int NETWORK_ERROR = 12;

    //my custom error codes:
    int NEED_TO_CREATE_BILLING_CLIENT_FIRST = -101;
    /**
     * Although these two sit under the custom heading, -2 and -1 are the billing library's values
     * for these two names.
     */
    int FEATURE_NOT_SUPPORTED = -2;
    int SERVICE_DISCONNECTED = -1;
    int BILLING_CLIENT_IS_ALREADY_CREATED = -100;
    int BILLING_CLIENT_IS_ALREADY_CONNECTED = -102;
    int BILLING_CLIENT_IS_CONNECTING_RIGHT_NOW = -103;
    int BILLING_CLIENT_STATE_IS_NOT_CONNECTED = -104;
    int PRODUCT_DETAILS_IS_NULL = -105;
    int CUSTOM_PRODUCT_DETAILS_IS_NULL = -107;
    int EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON = -108;
    int PURCHASE_IS_ALREADY_ACKNOWLEDGE = -109;
    int WRONG_PURCHASE_STATE = -110;
    int CANT_FIND_PURCHASE = -111;
    int RESPONSE_HANDLER_IS_NULL = -112;
    int UNKNOWN_ERROR = -113;
    int PURCHASES_UPDATE_LIST_HAS_MORE_THEN_ONE_PURCHASE = -114;
    int PREV_PURCHASING_ISNT_FINISHED = -115;
    /**
     * -106 is out of numeric order. Every value from -100 to -115 is now taken, so a new code must
     * start at -116 to stay distinct.
     */
    int MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD = -106;
}
