/*
 * Copies a billing-library ProductDetails into plain public final fields, with nested classes for
 * the one-time offer, the subscription offers and each offer's pricing phases. The original object
 * is kept in a transient field, so serializers that honour transient skip it while
 * getOriginalDetails still returns it. The constructor fills at most one of the two offer fields
 * and leaves the other null. Each toString builds a one-line summary, and subscription offers and
 * pricing phases are joined with "\n,".
 */
package com.obtefen.googleBillingSystem.customDataContracts;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class CustomProductDetails {
    /**
     * Transient, so it is left out of serialized output. It is the object to pass back to the
     * billing library.
     */
    private final transient ProductDetails _originalDetails;
    public final String productID;
    public final SubscriptionOfferDetails[] subscriptionOfferDetails;
    public final String name;
    public final String desc;
    public final String productType;
    public final String title;
    public final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    public CustomProductDetails(ProductDetails details) {
        _originalDetails = details;
        productID = details.getProductId();
        name = details.getName();
        desc = details.getDescription();
        productType = details.getProductType();
        title = details.getTitle();
        final ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
        final List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
        // A one-time offer takes priority. If the library returned both kinds, the subscription
        // offers are dropped and subscriptionOfferDetails stays null.
        if (oneTimePurchaseOfferDetails != null) {
            this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(oneTimePurchaseOfferDetails);
            this.subscriptionOfferDetails = null;
        }
        else if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
            this.subscriptionOfferDetails = new SubscriptionOfferDetails[subscriptionOfferDetails.size()];
            // The offers are copied in list order, so index i in the array matches index i in the
            // library list.
            for (int i=0; i<subscriptionOfferDetails.size(); i++) {
                this.subscriptionOfferDetails[i] = new SubscriptionOfferDetails(subscriptionOfferDetails.get(i));
            }
            this.oneTimePurchaseOfferDetails = null;
        }
        else{
            this.oneTimePurchaseOfferDetails = null;
            this.subscriptionOfferDetails = null;
        }
    }



    public ProductDetails getOriginalDetails(){
        return _originalDetails;
    }

    public String toString(){
        return String.format("[CustomProductDetails] productID=%s, name=%s, desc=%s, productType=%s, title=%s, oneTimePurchaseOfferDetails=%s, subscriptionOfferDetails=%s"
                , productID, name, desc, productType, title, oneTimePurchaseOfferDetails,
                subscriptionOfferDetails != null ? TextUtils.join("\n,", subscriptionOfferDetails) : null);
    }

    public static class OneTimePurchaseOfferDetails{
        public final String formattedPrice;
        /**
         * The price is in micro-units of priceCurrencyCode, so 1990000 means 1.99 in that
         * currency.
         */
        public final long priceAmountMicros;
        public final String priceCurrencyCode;

        public OneTimePurchaseOfferDetails(ProductDetails.OneTimePurchaseOfferDetails details) {
            formattedPrice = details.getFormattedPrice();
            priceAmountMicros = details.getPriceAmountMicros();
            priceCurrencyCode = details.getPriceCurrencyCode();
        }

        public String toString(){
            return String.format("[CustomProductDetails.OneTimePurchaseOfferDetails] formattedPrice=%s, priceAmountMicros=%s, priceCurrencyCode=%s"
                    , formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * One base plan or offer of a subscription product, holding its offer token and its pricing
     * phases.
     */
    public static class SubscriptionOfferDetails {
        public final String offerIdToken;
        public final String basePlanId;
        public final CustomProductDetails.SubscriptionOfferDetails.PricingPhases[] pricingPhases;

        public SubscriptionOfferDetails(ProductDetails.SubscriptionOfferDetails details) {
            // offerIdToken holds the value of getOfferToken.
            offerIdToken = details.getOfferToken();
            basePlanId = details.getBasePlanId();
            // The phase array is sized to the list and filled in the same order, so phases stay in
            // the order the library returned them.
            final List<ProductDetails.PricingPhase> pricingPhaseList = details.getPricingPhases().getPricingPhaseList();
            pricingPhases = new PricingPhases[pricingPhaseList.size()];
            for (int i=0; i<pricingPhaseList.size(); i++)
                pricingPhases[i] = new PricingPhases(pricingPhaseList.get(i));
        }

        public String toString(){
            return String.format("[CustomProductDetails.SubscriptionOfferDetails] offerIdToken=%s, basePlanId=%s, pricingPhases=%s"
                    , offerIdToken, basePlanId, TextUtils.join("\n,", pricingPhases));
        }

        /**
         * One pricing phase: price, currency, formatted price, billing period string and the
         * library's int recurrence mode, all copied unchanged.
         */
        public static class PricingPhases{
            public final long priceAmountMicros;
            public final String priceCurrencyCode;
            public final String formattedPrice;
            public final String billingPeriod;
            public final int recurrenceMode;

            public PricingPhases(ProductDetails.PricingPhase details) {
                priceAmountMicros = details.getPriceAmountMicros();
                priceCurrencyCode = details.getPriceCurrencyCode();
                formattedPrice = details.getFormattedPrice();
                billingPeriod = details.getBillingPeriod();
                recurrenceMode = details.getRecurrenceMode();
            }
            public String toString(){
                return String.format("[CustomProductDetails.SubscriptionOfferDetails.PricingPhases] priceAmountMicros=%s, priceCurrencyCode=%s, formattedPrice=%s, billingPeriod=%s, recurrenceMode=%s"
                        , priceAmountMicros, priceCurrencyCode, formattedPrice, billingPeriod, recurrenceMode);
            }
        }

    }
}
