/*
 * Callbacks for the outcome of NativeUIManager.requestRateUsPopup.
 */
package com.obtefen.nativeui;

public interface RequestRateUsPopupHandler {
    void onFailure();
    void onSuccess();
}
