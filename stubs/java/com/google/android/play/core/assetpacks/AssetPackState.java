// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

/**
 * One pack's state. Status and error code are model.AssetPackStatus / model.AssetPackErrorCode values;
 * byte counts come from the pack's files. This stand-in has no version tags ("") and no update
 * information (updateAvailability 0, unknown).
 */
public final class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;
    private final int transferProgressPercentage;

    AssetPackState(String name, int status, int errorCode, long bytesDownloaded,
                   long totalBytesToDownload, int transferProgressPercentage) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.transferProgressPercentage = transferProgressPercentage;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    /** 100 once the pack is installed, 0 before. */
    public int transferProgressPercentage() {
        return transferProgressPercentage;
    }

    /**
     * Always empty in this stub, whereas Play Asset Delivery reports the tag of the version on
     * offer.
     */
    public String availableVersionTag() {
        return "";
    }

    public String installedVersionTag() {
        return "";
    }

    public int updateAvailability() {
        return 0;
    }
}
