/*
 * Copies a billing-library Purchase into public final fields. The original is kept in a transient
 * field so serializers that honour transient skip it, while getOriginalPurchase still returns it.
 * Two string forms are offered: a full one, and a short one that leaves out the token, raw JSON,
 * signature and payload.
 */
package com.obtefen.googleBillingSystem.customDataContracts;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class CustomPurchase {
    /**
     * Transient, so it is left out of serialized output. It is the object to hand back to the
     * billing library, for example to acknowledge or consume the purchase.
     */
    private final transient Purchase _originalPurchase;
    public final String orderId;
    public final List<String> products;
    public final int purchaseState;
    public final String packageName;
    public final long purchaseTime;
    public final String developerPayload;
    public final String purchaseToken;
    public final int quantity;
    public final boolean isAcknowledged;
    public final boolean isAutoRenewing;
    public final String originalJson;
    public final String signature;

    public CustomPurchase(Purchase original){
        _originalPurchase = original;
        orderId = original.getOrderId();
        purchaseToken = original.getPurchaseToken();
        purchaseState = original.getPurchaseState();
        developerPayload = original.getDeveloperPayload();
        originalJson = original.getOriginalJson();
        packageName = original.getPackageName();
        purchaseTime = original.getPurchaseTime();
        quantity = original.getQuantity();
        signature = original.getSignature();
        isAcknowledged = original.isAcknowledged();
        isAutoRenewing = original.isAutoRenewing();

        // The product ids are copied into this object's own ArrayList, so the field never shares
        // the list object that getProducts returned.
        products = new ArrayList<>(original.getProducts());
    }


    public Purchase getOriginalPurchase(){
        return _originalPurchase;
    }

    @Override
    public String toString() {
        return String.format("[CustomPurchase] orderId=%s, purchaseToken=%s, purchaseState=%s, packageName=%s, purchaseTime=%s, quantity=%s, isAcknowledged=%s, isAutoRenewing=%s, originalJson=%s, signature=%s, developerPayload=%s, products=%s"
                , orderId, purchaseToken, purchaseState, packageName, purchaseTime, quantity, isAcknowledged, isAutoRenewing, originalJson, signature, developerPayload, TextUtils.join(",", products));
    }
    /**
     * Leaves out purchaseToken, originalJson, signature and developerPayload. Products are joined
     * with a comma.
     */
    public String toStringShort() {
        return String.format("[CustomPurchase] orderId=%s, purchaseState=%s, packageName=%s, purchaseTime=%s, quantity=%s, isAcknowledged=%s, isAutoRenewing=%s, products=%s"
                , orderId, purchaseState, packageName, purchaseTime, quantity, isAcknowledged, isAutoRenewing, TextUtils.join(",", products));
    }
}
