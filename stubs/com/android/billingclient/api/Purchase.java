// Stand-in for Google Play Billing's Purchase: a purchase delivered to the
// PurchasesUpdatedListener.
package com.android.billingclient.api;

public final class Purchase {
    private final int purchaseState;
    private final String purchaseToken;

    Purchase(int purchaseState, String purchaseToken) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Always false: a purchase is delivered before anything acknowledges it.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
