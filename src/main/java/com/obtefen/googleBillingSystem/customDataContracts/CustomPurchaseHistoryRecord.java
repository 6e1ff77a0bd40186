/*
 * Copies a billing-library PurchaseHistoryRecord into public final fields. The original is kept in
 * a transient field so serializers that honour transient skip it, and
 * getOriginalPurchaseHistoryRecord returns it. It works the same way as CustomPurchase but has
 * fewer fields: no order id, state or acknowledgement flags.
 */
package com.obtefen.googleBillingSystem.customDataContracts;

import android.text.TextUtils;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.ArrayList;
import java.util.List;

public class CustomPurchaseHistoryRecord {
    private final transient PurchaseHistoryRecord _originalPurchaseHistoryRecord;
    public final List<String> products;
    public final String developerPayload;
    public final long purchaseTime;
    public final String purchaseToken;
    public final int quantity;
    public final String originalJson;
    public final String signature;

    public CustomPurchaseHistoryRecord(PurchaseHistoryRecord original){
        _originalPurchaseHistoryRecord = original;
        purchaseToken = original.getPurchaseToken();
        developerPayload = original.getDeveloperPayload();
        originalJson = original.getOriginalJson();
        signature = original.getSignature();
        purchaseTime = original.getPurchaseTime();
        quantity = original.getQuantity();

        // The product ids are copied into a new ArrayList rather than keeping the list object that
        // getProducts returned.
        products = new ArrayList<>(original.getProducts());
    }


    public PurchaseHistoryRecord getOriginalPurchaseHistoryRecord(){
        return _originalPurchaseHistoryRecord;
    }

    @Override
    public String toString() {
        return String.format("[CustomPurchaseHistoryRecord] products=%s, purchaseTime=%s, quantity=%s, purchaseToken=%s, originalJson=%s, signature=%s, developerPayload=%s"
                , TextUtils.join(",", products), purchaseTime, quantity, purchaseToken, originalJson, signature, developerPayload);
    }
    /**
     * Prints only the products, the purchase time and the quantity.
     */
    public String toStringShort() {
        return String.format("[CustomPurchaseHistoryRecord] products=%s, purchaseTime=%s, quantity=%s"
                , TextUtils.join(",", products), purchaseTime, quantity);
    }
}
