// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

import java.util.Map;

/** The states of the packs named in one request, keyed by pack name. */
public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    /**
     * The library's AssetPackStates also has totalBytes(), which this stub leaves out.
     */
    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
