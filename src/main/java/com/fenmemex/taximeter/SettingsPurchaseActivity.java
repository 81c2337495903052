/*
 * Shows two Play Billing products, the one-time "fenmemex.taximet.ads" and the subscription
 * "fenmemex.taximet.location", and lets the user buy them. onCreate connects the BillingClient,
 * and once setup succeeds queryProductDetails starts four async queries whose callbacks hop to the
 * UI thread to fill in titles, prices and button colours. Owned purchases found by those queries,
 * or reported through onPurchasesUpdated, set flags in default shared preferences and are
 * acknowledged. The click handlers start a billing flow only when billingReady is true and the
 * matching ProductDetails has arrived.
 */
package com.fenmemex.taximeter;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate registers the activity as its own PurchasesUpdatedListener, so every result of
 * launchBillingFlow comes back to onPurchasesUpdated.
 */
public final class SettingsPurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Filled lazily by findCachedView, keyed by resource id, and kept for the life of the
     * activity.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    private BillingClient billingClient;

    private Context context;

    /**
     * Set only by onAdsProductDetailsResponse and null until that query returns a product;
     * removeAdClick refuses to start a purchase while it is null.
     */
    private ProductDetails adsProductDetail;

    /**
     * Set only by onSubsProductDetailsResponse; trackingClick shows the error toast while it is
     * null.
     */
    private ProductDetails trackingProductDetail;
    /**
     * Written by the connection listener: true after setup succeeds, false after a disconnect.
     * Both click handlers check it before launching a flow.
     */
    private boolean billingReady;

    // The result of the acknowledgement is not used.
    private static final void onPurchaseAcknowledged(BillingResult billingResult) {
    }

    /**
     * Runs after each successful connection setup. Details and owned purchases are requested
     * separately for each product type, so the four callbacks can arrive in any order. Each
     * callback is posted to the UI thread because it updates views.
     */
    private final void queryProductDetails() {
        List<QueryProductDetailsParams.Product> skuIAPList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId("fenmemex.taximet.ads").setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams.Builder adsParams = QueryProductDetailsParams.newBuilder().setProductList(skuIAPList);
        BillingClient billingClient = this.billingClient;
        billingClient.queryProductDetailsAsync(adsParams.build(), (billingResult, productDetailsList) -> runOnUiThread(() -> onAdsProductDetailsResponse(this, billingResult, productDetailsList)));
        List<QueryProductDetailsParams.Product> skuSubsList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId("fenmemex.taximet.location").setProductType(BillingClient.ProductType.SUBS).build());
        QueryProductDetailsParams.Builder locParams = QueryProductDetailsParams.newBuilder().setProductList(skuSubsList);
        BillingClient billingClient5 = this.billingClient;
        billingClient5.queryProductDetailsAsync(locParams.build(), (billingResult, productDetailsList) -> runOnUiThread(() -> onSubsProductDetailsResponse(this, billingResult, productDetailsList)));
        BillingClient billingClient6 = this.billingClient;
        // The owned-purchases answer sets the ads button and ADS_ENABLED on its own, even if the
        // details query for that product has not answered yet.
        billingClient6.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (billingResult, purchaseList) -> runOnUiThread(() -> onAdsPurchasesResponse(this, billingResult, purchaseList)));
        BillingClient billingClient7 = this.billingClient;
        billingClient7.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchaseList) -> runOnUiThread(() -> onLocationPurchasesResponse(this, billingResult, purchaseList)));
    }

    /**
     * Only the first returned product is used. An empty list leaves the field null and the labels
     * unchanged, so the ads button keeps showing the error toast.
     */
    private static final void onAdsProductDetailsResponse(SettingsPurchaseActivity activity, BillingResult billingResult, List productDetailsList) {
        if (productDetailsList.size() > 0) {
            activity.adsProductDetail = (ProductDetails) productDetailsList.get(0);
            TextView textView = (TextView) activity.findCachedView(R.id.adsTitle);
            ProductDetails productDetails = activity.adsProductDetail;
            textView.setText(productDetails.getTitle());
            TextView textView2 = (TextView) activity.findCachedView(R.id.adsPrice);
            ProductDetails productDetails2 = activity.adsProductDetail;
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails2.getOneTimePurchaseOfferDetails();
            // For an in-app product, the price comes from its one-time purchase offer.
            textView2.setText(oneTimePurchaseOfferDetails.getFormattedPrice());
        }
    }

    private static final void onSubsProductDetailsResponse(SettingsPurchaseActivity activity, BillingResult billingResult, List productDetailsList) {
        if (productDetailsList.size() > 0) {
            activity.trackingProductDetail = (ProductDetails) productDetailsList.get(0);
            TextView textView = (TextView) activity.findCachedView(R.id.trackingTitle);
            ProductDetails productDetails = activity.trackingProductDetail;
            textView.setText(productDetails.getTitle());
            ProductDetails productDetails1 = activity.trackingProductDetail;
            List<ProductDetails.SubscriptionOfferDetails> list = productDetails1.getSubscriptionOfferDetails();
            // Uses the first pricing phase of the first offer and joins its formatted price and
            // billing period with a space. For example, price text "1.99" and period "P1M" show as
            // "1.99 P1M".
            String priceText = list.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " " + list.get(0).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
            TextView textView2 = (TextView) activity.findCachedView(R.id.trackingPrice);
            textView2.setText(priceText);
        }
    }

    private static final void onAdsPurchasesResponse(SettingsPurchaseActivity activity, BillingResult billingResult, List purchaseList) {
        // Only the first owned purchase and its first product id are checked. With no purchases,
        // or with a different id, ads are marked as not removed, which also writes ADS_ENABLED
        // back to true.
        if (purchaseList.size() > 0 && "fenmemex.taximet.ads".equals(((Purchase) purchaseList.get(0)).getProducts().get(0))) {
            activity.updateAdsButton(true);
            Object obj = purchaseList.get(0);
            // Acknowledging here also covers purchases completed in an earlier session but never
            // acknowledged; acknowledgePurchase skips purchases that are already acknowledged.
            activity.acknowledgePurchase((Purchase) obj);
        } else {
            activity.updateAdsButton(false);
        }
    }

    private static final void onLocationPurchasesResponse(SettingsPurchaseActivity activity, BillingResult billingResult, List purchaseList) {
        // Same rule as for ads: only the first owned subscription's first product id is compared,
        // and anything else turns tracking off.
        if (purchaseList.size() > 0 && "fenmemex.taximet.location".equals(((Purchase) purchaseList.get(0)).getProducts().get(0))) {
            activity.updateTrackingButton(true);
            Object obj = purchaseList.get(0);
            activity.acknowledgePurchase((Purchase) obj);
        } else {
            activity.updateTrackingButton(false);
        }
    }

    /**
     * Stores the flag under TRACKING_ENABLED and recolours the button, yellow when owned and green
     * when not. apply() writes the preference asynchronously, so a read straight after may still
     * see the old value.
     */
    private final void updateTrackingButton(boolean enabled) {
        Context context = this.context;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("TRACKING_ENABLED", enabled).apply();
        if (enabled) {
            Button button = (Button) findCachedView(R.id.trackingButton);
            Context context1 = this.context;
            button.setBackground(ContextCompat.getDrawable(context1, R.drawable.button_shape_yellow3));
        } else {
            Button button2 = (Button) findCachedView(R.id.trackingButton);
            Context context2 = this.context;
            button2.setBackground(ContextCompat.getDrawable(context2, R.drawable.button_shape_green3));
        }
    }

    private final void handlePurchase(Purchase purchase) {
        // State 1 is the library's purchased state, and only then is the product unlocked and
        // acknowledged. Any other state turns off the feature that matches the product id.
        if (purchase.getPurchaseState() == 1) {
            // Only the first product id is compared, and each known id is checked in turn. A
            // purchased item with an unknown id changes no flag, but it is still acknowledged.
            if ("fenmemex.taximet.ads".equals(purchase.getProducts().get(0))) {
                this.updateAdsButton(true);
            }
            if ("fenmemex.taximet.location".equals(purchase.getProducts().get(0))) {
                this.updateTrackingButton(true);
            }
            this.acknowledgePurchase(purchase);
            return;
        }
        if ("fenmemex.taximet.ads".equals(purchase.getProducts().get(0))) {
            this.updateAdsButton(false);
        }
        if ("fenmemex.taximet.location".equals(purchase.getProducts().get(0))) {
            this.updateTrackingButton(false);
        }
    }

    /**
     * The stored flag is inverted: ADS_ENABLED means ads are shown, so removing ads writes false
     * and turns the button yellow.
     */
    private final void updateAdsButton(boolean adsRemoved) {
        Context context = this.context;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ADS_ENABLED", !adsRemoved).apply();
        if (adsRemoved) {
            Button button = (Button) findCachedView(R.id.removeAdsButton);
            Context context1 = this.context;
            button.setBackground(ContextCompat.getDrawable(context1, R.drawable.button_shape_yellow3));
        } else {
            Button button2 = (Button) findCachedView(R.id.removeAdsButton);
            Context context2 = this.context;
            button2.setBackground(ContextCompat.getDrawable(context2, R.drawable.button_shape_green3));
        }
    }

    /**
     * Called by the connection listener. Every successful setup reruns all four queries.
     */
    public static final void onBillingReady(SettingsPurchaseActivity that) {
        that.queryProductDetails();
    }

    /**
     * Called by the connection listener to record whether billing calls may be made.
     */
    public static final void setBillingReady(SettingsPurchaseActivity that, boolean value) {
        that.billingReady = value;
    }

    /**
     * Only purchases not yet acknowledged are sent, identified by their purchase token. The
     * outcome goes to onPurchaseAcknowledged, which ignores it, so the screen does not change
     * either way.
     */
    private final void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener listener = (billingResult) -> onPurchaseAcknowledged(billingResult);
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            BillingClient billingClient = this.billingClient;
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it. The value 1 selects green, 2 selects blue, and any other value, including the
        // default 0, keeps the default theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen);
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_purchase);
        setSupportActionBar((Toolbar) (this.findViewById(R.id.toolbar)));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.context = this;
        // Pending purchases are enabled, so updates can carry purchases not yet in the purchased
        // state; handlePurchase handles both cases.
        this.billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        BillingClient billingClient = this.billingClient;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is the library's OK code. On any other result billingReady stays
                // false and no queries run, so both buttons show the error toast.
                if (billingResult.getResponseCode() == 0) {
                    SettingsPurchaseActivity.setBillingReady(SettingsPurchaseActivity.this, true);
                    SettingsPurchaseActivity.onBillingReady(SettingsPurchaseActivity.this);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared and no reconnect is started here. Because
                // startConnection is called only in onCreate, both click handlers refuse purchases
                // from then on.
                SettingsPurchaseActivity.setBillingReady(SettingsPurchaseActivity.this, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can act as a click handler. When billing is connected and ads details are
     * loaded, it starts the flow for the one-time product, and the result arrives in
     * onPurchasesUpdated.
     */
    public final void removeAdClick(View view) {
        if (!this.billingReady || this.adsProductDetail == null) {
            Toast.makeText(this.context, R.string.purchase_error, Toast.LENGTH_SHORT).show();
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        ProductDetails productDetails = this.adsProductDetail;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(builder.setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        BillingClient billingClient = this.billingClient;
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    public final void trackingClick(View view) {
        if (!this.billingReady || this.trackingProductDetail == null) {
            Toast.makeText(this.context, R.string.purchase_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // A subscription flow passes an offer token with the product. The token stays empty when
        // the product has no offers.
        String offerToken = "";
        if (this.trackingProductDetail.getSubscriptionOfferDetails() != null) {
            ProductDetails productDetails = this.trackingProductDetail;
            List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
            int size = list.size();
            // Use the first offer that has a non-empty offer token.
            for (int index = 0; index < size; index++) {
                ProductDetails productDetails1 = this.trackingProductDetail;
                List<ProductDetails.SubscriptionOfferDetails> list2 = productDetails1.getSubscriptionOfferDetails();
                // If every token is empty, the loop ends holding the last one read, which is also
                // empty.
                offerToken = list2.get(index).getOfferToken();
                if (offerToken.length() > 0) {
                    break;
                }
            }
        }
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        ProductDetails productDetails = this.trackingProductDetail;
        // The chosen token is passed with the product; the purchase result comes back through
        // onPurchasesUpdated.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(builder.setProductDetails(productDetails).setOfferToken(offerToken).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        BillingClient billingClient1 = this.billingClient;
        billingClient1.launchBillingFlow(this, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On success each purchase goes through handlePurchase in turn. Any other result,
        // including a user cancel, only shows the error toast and leaves the stored flags
        // unchanged.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                this.handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
            Toast.makeText(this.context, R.string.purchase_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Looks up a view by id and keeps it for later lookups.
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        // On a cache hit the stored view is returned without searching the view hierarchy.
        View view = cache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            // An id that is not found returns null and is not cached, so the next call searches
            // again.
            if (view == null) {
                view = null;
            } else {
                cache.put(id, view);
            }
        }
        return view;
    }
}
