// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service): error code values.
package com.google.android.play.core.assetpacks.model;

/** Error codes; the numbers are those in the public Play Asset Delivery reference. */
public final class AssetPackErrorCode {
    /**
     * Only three of the library's error codes are defined here.
     */
    public static final int NO_ERROR = 0;
    /** The name has no folder in the store (see AssetPackManager.storeFolder). */
    public static final int PACK_UNAVAILABLE = -2;
    /** Copying the pack's files failed. */
    public static final int INTERNAL_ERROR = -100;

    private AssetPackErrorCode() {
    }
}
