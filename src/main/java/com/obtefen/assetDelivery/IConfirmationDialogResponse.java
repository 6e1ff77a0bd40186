/*
 * Outcome of the confirmation dialog: accepted, canceled, or any other result code.
 */
package com.obtefen.assetDelivery;

public interface IConfirmationDialogResponse {
    void onAccepted();
    void onCanceled();
    void onError(int resultCode);
}
