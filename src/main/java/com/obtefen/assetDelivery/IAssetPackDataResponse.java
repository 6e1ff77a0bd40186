/*
 * One-time answer to a location lookup: either the pack's file location or a failure message.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackDataResponse {
    void onSuccess(String assetPackName, String assetPackLocationPath, long assetPackLocationOffset, long assetPackLocationSize);
    void onFailure(String assetPackName, String message);
}
