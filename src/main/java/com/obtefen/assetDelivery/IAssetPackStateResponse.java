/*
 * Answer to a one-time pack state query. Success carries status, error code, progress in bytes and
 * percent, version tags and update availability; failure carries a message and error code.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackStateResponse {
    void onSuccess(String assetPackName,
                   int errorCode,
                   int status,
                   long bytesDownloaded,
                   long totalBytesToDownload,
                   int transferProgressPercentage,
                   String availableVersionTag,
                   String installedVersionTag,
                   int updateAvailability);

    void onFailure(String assetPackName, String message, int errorCode);
}
