/*
 * Callbacks reporting how NativeUIManager's consent-information request ended, including error
 * codes and messages.
 */
package com.obtefen.nativeui;

public interface ConsentInformationUpdateHandler {
    void onConsentFormDismissed();
    void onLoadAndShowConsentFormError(int errorCode, String errorMessage);
    void onRequestConsentError(int errorCode, String errorMessage);
}
