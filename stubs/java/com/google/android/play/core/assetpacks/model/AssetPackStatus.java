// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service): pack status values.
package com.google.android.play.core.assetpacks.model;

/** Status of an asset pack; the numbers are those in the public Play Asset Delivery reference. */
public final class AssetPackStatus {
    /**
     * Unlike the library, this stub defines no UNKNOWN, TRANSFERRING or WAITING_FOR_WIFI status.
     */
    public static final int PENDING = 1;
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int NOT_INSTALLED = 8;

    private AssetPackStatus() {
    }
}
