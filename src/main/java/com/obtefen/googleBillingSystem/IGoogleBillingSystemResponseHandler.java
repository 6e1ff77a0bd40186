/*
 * Callback contract for billing results. Most operations have a success method and a failure
 * method. Failures carry a text note and an int code, and payloads such as purchases and product
 * lists arrive as strings.
 */
package com.obtefen.googleBillingSystem;

public interface IGoogleBillingSystemResponseHandler {
    void onStartConnectionSuccess();
    void onStartConnectionFailure(String extraInfo, int responseCode);
    void onPurchaseUpdated(String purchases);
    void onPurchaseUpdatingFailure(String purchaseToken, String extraInfo, int responseCode);
    void onPurchasesReceived(String purchases);
    void onPurchasesReceivingFailure(String extraInfo, int responseCode);
    /**
     * Signals that a timer has finished; it carries no payload.
     */
    void onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished();
    void onProductsDetailsReceived(String productsDetailsList);
    void onProductsDetailsReceivingFailure(String extraInfo, int responseCode);
    void onPurchaseAcknowledged(String token, String purchase);
    void onPurchaseAcknowledgingFailure(String token, String purchase, String extraInfo, int responseCode);
    void onPurchaseConsumed(String purchaseToken, String consumeParams);
    void onPurchaseConsumingFailure(String purchaseToken, String consumeParams, String extraInfo, int responseCode);
    void onConnectionFailure(String extraInfo, int responseCode);
    void onConnectionSuccess();
}
