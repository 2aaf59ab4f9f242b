/*
 * Wraps a Play Billing client for one in-app product. The public fetchIAP, purchaseIAP and
 * restoreIAP methods all route through performBillingAction2, which runs the request at once if
 * the client is ready, or else after a connection finishes. Results come back through asynchronous
 * callbacks and reach the rest of the app as broadcasts limited to its own package. The fetched
 * product details are kept in a static field, so a fetch must succeed before purchaseIAP has
 * anything to launch. Purchase outcomes arrive in onPurchasesUpdated because the object registers
 * itself as the client's listener.
 */
package com.elneria.selfesteem;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    Activity activity;
    /**
     * Built once in the constructor with this object as its purchases-updated listener; enabling
     * pending purchases lets PENDING states reach onPurchasesUpdated.
     */
    public final BillingClient billingClient;
    /**
     * Static, so it is shared by every BillingManager instance and outlives any one of them; it is
     * filled in onProductDetailsResult and read by startPurchase2, which does nothing while it is
     * null.
     */
    public static ProductDetails currentProductDetails;

    public BillingManager(Activity activity){
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        Log.d("IAP1", "SCABilling Constructor created");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d("IAP1", "called onPurchasesUpdated(" + billingResult.getResponseCode() + ")");
        if(purchases != null){
            Log.d("IAP1", "onPurchasesUpdated(): Purchase Count: " + purchases.size());

        }
        int responseCode = billingResult.getResponseCode();
        if (purchases != null && (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
            // The loop breaks after its first pass, so only the first purchase in the list is
            // examined.
            for(Purchase purchase : purchases){
                Log.d("IAP1", "onPurchasesUpdated(): Purchase State: " + purchase.getPurchaseState());
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // An unacknowledged PURCHASED item is acknowledged, and the success broadcasts
                    // are sent from the acknowledgement callback; an item that is already
                    // acknowledged sends nothing here.
                    if(!purchase.isAcknowledged()){
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        AcknowledgePurchaseResponseListener listener = result -> onPurchaseAcknowledged(result);
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    // A pending purchase is not acknowledged; the only action is to tell the
                    // unlock screen to close.
                    dismissUnlockActivity();
                }
                break;
            }

        } else {
            Log.d("IAP1: ", "IAP Purchase Interrupted with Status: " + responseCode);
            // Response codes 1 and 5 are only logged; every other code, and an OK result that
            // comes with a null list, shows the generic error toast.
            if(responseCode != 1  && responseCode != 5) {
                Toast.makeText(activity, Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * setPackage limits the broadcast to receivers inside this app's package.
     */
    private void dismissUnlockActivity(){
        Intent eventIntent = new Intent("b_dismiss_unlock_activity");
        eventIntent.setPackage(activity.getPackageName());
        activity.getApplicationContext().sendBroadcast(eventIntent);
    }

    /**
     * billingResult is not inspected, so every acknowledgement callback sends
     * b_purchase_iap_success and then the dismiss broadcast, in that order.
     */
    private void onPurchaseAcknowledged(BillingResult billingResult) {
        Log.d("IAP1: ", "IAP Purchase Acknowledged");
        Intent eventIntent = new Intent("b_purchase_iap_success");
        eventIntent.setPackage(activity.getPackageName());
        activity.getApplicationContext().sendBroadcast(eventIntent);

        dismissUnlockActivity();
    }

    /**
     * Looks in each history record's product ids for either the normal or the deal product id; one
     * match is enough. Each call broadcasts exactly one of b_restore_iap or b_no_restore_iap. A
     * null or empty list, whatever billingResult says, gives b_no_restore_iap.
     */
    private void handlePurchaseHistory(BillingResult billingResult, List queryPurchases){
        boolean foundIAP = false;
        if(queryPurchases != null && queryPurchases.size() > 0){
            for(int i = 0; i < queryPurchases.size(); i++) {
                PurchaseHistoryRecord queryRecord = (PurchaseHistoryRecord) queryPurchases.get(i);
                List<String> skus = queryRecord.getProducts();
                for (int index = 0; index < skus.size(); index++) {
                    Log.d("IAP1", "IAP: " + skus.get(index));
                    if (skus.get(index).equals(Strings.iapProductId) || skus.get(index).equals(Strings.dealProductId)) {
                        foundIAP = true;
                        // This break leaves only the inner product loop; the outer loop goes on
                        // through the remaining records after a match.
                        break;
                    }
                }
            }
        }
        Intent eventIntent;
        if (foundIAP) {
            Log.d("IAP1", "Previous Purchases Found");
            eventIntent = new Intent("b_restore_iap");
        }else{
            Log.d("IAP1", "No Previous Purchases Found");
            eventIntent = new Intent("b_no_restore_iap");

        }
        eventIntent.setPackage(activity.getPackageName());
        activity.getApplicationContext().sendBroadcast(eventIntent);
    }

    /**
     * Keeps the first returned product as currentProductDetails and broadcasts b_sku_fetched. An
     * empty list leaves the earlier details in place and sends nothing. list.size() is read first,
     * so the list must not be null.
     */
    private void onProductDetailsResult(BillingResult billingResult, List list){
        Log.d("IAP1", "queryProductDetailsAsync Results Received with Count: " + list.size());
        if(list.size() > 0){
            currentProductDetails = (ProductDetails) list.get(0);
            // The one-time offer details are used here only to log the formatted price.
            ProductDetails.OneTimePurchaseOfferDetails productDetails = currentProductDetails.getOneTimePurchaseOfferDetails();
            Log.d("IAP1", "Sku: " + productDetails.getFormattedPrice());
            Intent intent = new Intent("b_sku_fetched");
            intent.setPackage(activity.getPackageName());
            activity.getApplicationContext().sendBroadcast(intent);
        }
    }
    /**
     * Runs the named action at once when the client is ready. Otherwise it starts a connection and
     * runs the same switch in onBillingSetupFinished, but only if setup returns OK or
     * ITEM_ALREADY_OWNED; any other setup result is logged and the request is dropped.
     * "consumeIAP" and unknown strings do nothing. isDeal matters only for "fetchIAP".
     */
    private void performBillingAction2(final String action, final boolean isDeal){
        Log.d("IAP1", "performBillingAction(" + action + ")");
        if (billingClient.isReady()) {
            Log.d("IAP1", "billingClient ready");
            switch (action){
                case "restoreIAP":
                    startRestore2();
                    break;
                case "purchaseIAP":
                    startPurchase2();
                    break;
                case "fetchIAP":
                    startFetch(isDeal);
                    break;
                case "consumeIAP":
                    break;
            }
        }else{
            Log.d("IAP1", "billingClient not ready");
            // the client is not ready yet, so connect first and run the action once setup finishes
            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            Log.d("IAP1", "onBillingSetupFinished(" + billingResult.getResponseCode() + ")");
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                switch (action) {
                                    case "restoreIAP":
                                        startRestore2();
                                        break;
                                    case "purchaseIAP":
                                        startPurchase2();
                                        break;
                                    case "fetchIAP":
                                        startFetch(isDeal);
                                        break;
                                    case "consumeIAP":
                                        break;
                                }
                            }
                        }
                        @Override
                        public void onBillingServiceDisconnected() {
                            Log.d("IAP1", "onBillingServiceDisconnected()");
                        }
                    });
        }
    }

    /**
     * Opens the Play purchase sheet for currentProductDetails, and does nothing if no details have
     * been fetched. The outcome is not returned here but delivered later to onPurchasesUpdated.
     */
    private void startPurchase2() {
        Log.d("IAP1", "startPurchase()");
        if(currentProductDetails != null){
            ImmutableList<BillingFlowParams.ProductDetailsParams> iapProductObject = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(currentProductDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(iapProductObject)
                    .build();

            billingClient.launchBillingFlow(this.activity, billingFlowParams);
        }
    }

    /**
     * Asks for the history of in-app purchases and passes the records to handlePurchaseHistory,
     * which broadcasts the restore outcome.
     */
    private void startRestore2() {
        Log.d("IAP1", "startRestore()");
        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (result, queryPurchases) -> handlePurchaseHistory(result, queryPurchases)
        );
    }

    /**
     * isDeal picks the product id: true queries the deal product, false the normal one. Each
     * result overwrites the shared currentProductDetails, so whichever fetch finished last decides
     * what purchaseIAP buys.
     */
    private void startFetch(boolean isDeal) {
        Log.d("IAP1", "startfetchIAP()");
        String skuID = isDeal ? Strings.dealProductId : Strings.iapProductId;
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(ImmutableList.of(
                                QueryProductDetailsParams.Product
                                        .newBuilder()
                                        .setProductId(skuID)
                                        .setProductType("inapp")
                                        .build()
                        ))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, list) -> onProductDetailsResult(result, list)
        );
    }

    /**
     * These public entry points leave connection handling to performBillingAction2; purchaseIAP
     * and restoreIAP pass false because isDeal only affects fetching.
     */
    public void fetchIAP(boolean isDeal) {
        performBillingAction2("fetchIAP", isDeal);
    }

    public void purchaseIAP() {
        performBillingAction2("purchaseIAP", false);
    }

    public void restoreIAP() {
        performBillingAction2("restoreIAP", false);
    }
}
