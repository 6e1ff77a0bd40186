/*
 * Callback for two-button popups; the popup id lets one handler serve several popups.
 */
package com.obtefen.nativeui;

/**
 * Receives the button pressed on a popup, by the popup's id.
 */
public interface InfoPopupResultHandler {
    void onOKBtnClickedHandler(int popupID);

    void onNOBtnClickedHandler(int popupID);
}
