/*
 * Immutable pair of a debug message and an int response code, both set once in the constructor.
 */
package com.obtefen.googleBillingSystem;

public class ResponseInfo {
    public final String debugMsg;
    public final int responseCode;

    public ResponseInfo(String debugMsg, int responseCode) {
        this.debugMsg = debugMsg;
        this.responseCode = responseCode;
    }
}
