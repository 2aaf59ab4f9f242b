// Stand-in for Google Play Billing's PurchaseHistoryRecord: a product bought on this account.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class PurchaseHistoryRecord {
    private final String productId;

    PurchaseHistoryRecord(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}
