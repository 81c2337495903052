// Stand-in for Play Billing's BillingResult (com.android.billingclient:billing), a billing
// service that is not rebuilt here.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
