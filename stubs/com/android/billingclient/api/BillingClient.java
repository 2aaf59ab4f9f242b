// Stand-in for Google Play Billing's BillingClient: a store that answers unpaid. It sells nothing,
// has no purchase history, and every purchase flow ends USER_CANCELED, unless a test has called
// one of the *ForTest hooks below. Results are posted to the main looper, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    private static final Map<String, String> prices = new HashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();
    private static Integer nextPurchaseState;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: the store sells productId at formattedPrice, so queryProductDetailsAsync returns
     * it.
     */
    public static void setProductForTest(String productId, String formattedPrice) {
        prices.put(productId, formattedPrice);
    }

    /**
     * Test hook: the next launchBillingFlow delivers one purchase in this Purchase.PurchaseState
     * (PURCHASED or PENDING) with response OK; a PURCHASED product is then in the history.
     */
    public static void setNextPurchaseForTest(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /**
     * Test hook: productId is in the purchase history, as if bought earlier.
     */
    public static void setOwnedForTest(String productId) {
        owned.add(productId);
    }

    /**
     * Test hook: back to the unpaid store with nothing for sale.
     */
    public static void resetForTest() {
        prices.clear();
        owned.clear();
        nextPurchaseState = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (prices.containsKey(product.productId)) {
                found.add(new ProductDetails(product.productId, prices.get(product.productId)));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * Without a purchase set up by a test, the buyer cancels.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.productId;
        Integer purchaseState = nextPurchaseState;
        nextPurchaseState = null;
        if (purchaseState == null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                owned.add(productId);
            }
            Purchase purchase = new Purchase(purchaseState, UUID.randomUUID().toString());
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String productId : owned) {
            records.add(new PurchaseHistoryRecord(productId));
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
