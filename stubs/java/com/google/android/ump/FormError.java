// Plain stand-in for Google's User Messaging Platform (UMP) consent SDK: only what the plugin calls.
package com.google.android.ump;

/** An error reported by a consent request or form: a code and a message. */
public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
