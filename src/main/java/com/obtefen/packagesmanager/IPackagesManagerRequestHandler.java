/*
 * Two groups: the make-available check, whose failure carries a message, and the dialog's success,
 * failure or cancel.
 */
package com.obtefen.packagesmanager;

/**
 * Receives the outcomes of the Google Play services checks.
 */
public interface IPackagesManagerRequestHandler {
    void onCheckGPSWithMakeGPSAvailableSuccess();

    void onCheckGPSWithMakeGPSAvailableFailure(String errorMessage);

    void onCheckGPSDialogCanceled();

    void onCheckGPSDialogFailure();

    void onCheckGPSDialogSuccess();
}
