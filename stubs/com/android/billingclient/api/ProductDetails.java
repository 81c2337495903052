// Stand-in for Play Billing's ProductDetails (com.android.billingclient:billing), a billing
// service that is not rebuilt here. Any product id is known: its title is the id, its price
// "1.00 EUR"; an in-app product has a one-time offer, a subscription one monthly offer ("P1M")
// with a single pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private static final String PRICE = "1.00 EUR";

    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getTitle() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails("offer:" + productId)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return PRICE;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(new PricingPhase());
        }
    }

    public static final class PricingPhase {
        public String getFormattedPrice() {
            return PRICE;
        }

        public String getBillingPeriod() {
            return "P1M";
        }
    }
}
