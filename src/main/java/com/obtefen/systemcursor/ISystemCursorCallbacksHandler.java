/*
 * Receives mouse button, pointer capture and window focus changes; each flag is the new state.
 */
package com.obtefen.systemcursor;

public interface ISystemCursorCallbacksHandler
{
    void onLeftBtnPressed(boolean pressed);

    void onMiddleBtnPressed(boolean pressed);

    void onRightBtnPressed(boolean pressed);

    void onPointerCaptureChanged(boolean hasCapture);

    void onWindowFocusChanged(boolean hasFocus);
}
