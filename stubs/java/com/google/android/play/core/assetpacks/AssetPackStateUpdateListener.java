// Plain stand-in for Play Asset Delivery (the Play Store's asset pack service).
package com.google.android.play.core.assetpacks;

/** Receives every state change of every pack, on the main thread. */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
