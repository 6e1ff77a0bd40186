// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

/** Where one file of an installed pack lies: a plain file, so the offset is always 0. */
public final class AssetLocation {
    private final String path;
    private final long offset;
    private final long size;

    AssetLocation(String path, long offset, long size) {
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    public String path() {
        return path;
    }

    public long offset() {
        return offset;
    }

    public long size() {
        return size;
    }
}
