// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

/** Failure of an asset pack request; the code is one of model.AssetPackErrorCode. */
public class AssetPackException extends Exception {
    private final int errorCode;

    AssetPackException(int errorCode, String message) {
        super(message + " (asset pack error " + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
