/*
 * Receives repeated download state updates for one pack from the registered listener, with the
 * same fields as a successful state query, error code first.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackStateUpdated {
    void onStateUpdated(String assetPackName,
                        int errorCode,
                        int status,
                        long bytesDownloaded,
                        long totalBytesToDownload,
                        int transferProgressPercentage,
                        String availableVersionTag,
                        String installedVersionTag,
                        int updateAvailability);
}
