/*
 * Presents the lifetime-unlock purchase screen as either the regular layout or a discount layout.
 * The static isDiscount flag picks the layout and also changes the analytics event names and the
 * fetch request. onCreate asks BillingManager to fetch the product, then waits for broadcasts:
 * "b_sku_fetched" puts the formatted price on the upgrade button, and "b_dismiss_unlock_activity"
 * closes the screen. The upgrade button starts the purchase, and the close button cancels, asking
 * first in discount mode. onDestroy unregisters the receiver and ends the billing connection.
 */
package com.elneria.selfesteem;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.util.AppHelper;

public class UnlockActivity extends Activity {
    /**
     * Because the flag is static, this screen uses whatever value callers left before it started;
     * nothing here resets it.
     */
    public static boolean isDiscount = false;
    BillingManager billingManager;
    BroadcastReceiver receiver;
    Button upgradeButton;
    SharedPreferences prefs;
    Typeface typeface;


    private void animateBestValue() {
        ImageView best = findViewById(R.id.bestvalue);
        if (best != null) {
            try {
                // ofFloat with a single value animates from the view's current scale to 1 over 100
                // ms, so a badge drawn at another scale settles to normal size.
                ObjectAnimator scaleFactorX = ObjectAnimator.ofFloat(best, "scaleX", 1);
                ObjectAnimator scaleFactorY = ObjectAnimator.ofFloat(best, "scaleY", 1);

                scaleFactorX.setDuration(100);
                scaleFactorY.setDuration(100);


                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(scaleFactorX).with(scaleFactorY);
                animatorSet.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onPurchaseClick(View v) {
        AppHelper.logAnalyticsEvent(this, isDiscount ? "unlock_discount_purchase_btn_click" : "unlock_purchase_btn_click");
        Log.d("IAP1: ", "Send purchase request ");
        // Only starts the purchase. This screen itself closes when it receives
        // b_dismiss_unlock_activity or the user presses close.
        billingManager.purchaseIAP();
    }

    private void onDiscountCancel(DialogInterface dialog, int id) {
        AppHelper.logAnalyticsEvent(this, "unlock_discount_cross_btn_click");
        dialog.dismiss();
        setResult(RESULT_CANCELED);
        finishWithResult();
    }

    private void onCrossClick(View v) {
        // In discount mode the close button asks before closing. The positive button is the
        // decline choice and closes with RESULT_CANCELED. The negative, accept-labelled button has
        // no listener, so it only dismisses the dialog and leaves the offer on screen.
        if (isDiscount) {
            String declineLabel = Strings.declineOfferLabel;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(Strings.appName)
                    .setMessage(Strings.oneTimeOfferQuestion)
                    .setNegativeButton(Strings.acceptOfferLabel, null)
                    .setPositiveButton(declineLabel, (dialog, id) -> onDiscountCancel(dialog, id))
                    .show();
        } else {
            AppHelper.logAnalyticsEvent(this, "unlock_cross_btn_click");
            setResult(RESULT_CANCELED);
            finishWithResult();
        }
    }

    /**
     * Every exit path uses this method. It sets no result itself, so callers that need one call
     * setResult first.
     */
    public void finishWithResult() {
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    public void setPriceText(String value) {
        // The price replaces each %@ in the format text. For example, with the price "4.99" and
        // the format "Buy for %@", the button reads "Buy for 4.99". An empty price falls back to
        // the plain label.
        if (!value.isEmpty())
            upgradeButton.setText(Strings.lifetimeAccessForFormat.replace("%@", value));
        else {
            upgradeButton.setText(Strings.lifetimeAccessLabel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.styleStatusBar(this);
        // The manager is tied to this activity, and onDestroy ends its client connection.
        billingManager = new BillingManager(this);
        prefs = getSharedPreferences("HomeActivity", MODE_PRIVATE);

        typeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");

        // Both layouts must contain unlock_upgradeButton and popup_crossButton, because they are
        // looked up next without a null check.
        setContentView(isDiscount ? R.layout.layout_activity_unlock_deal : R.layout.layout_activity_unlock);

        upgradeButton = findViewById(R.id.unlock_upgradeButton);

        upgradeButton.setText(Strings.lifetimeAccessLabel);
        upgradeButton.setTypeface(typeface);
        upgradeButton.setOnClickListener(v -> onPurchaseClick(v));

        ImageButton crossButton = (ImageButton) findViewById(R.id.popup_crossButton);
        crossButton.setOnClickListener(v -> onCrossClick(v));

        Log.d("IAP1", "fetchIAP() called from UnlockActivity()");
        billingManager.fetchIAP(isDiscount);


        // Applies only to the regular layout: when defaultSelection is 0, one text image is
        // swapped for the other.
        if (Strings.defaultSelection == 0 && !isDiscount) {
            ImageView dreamText = findViewById(R.id.unlock_text);
            dreamText.setVisibility(View.GONE);
            ImageView sleepText = findViewById(R.id.unlock_sleep_text);
            sleepText.setVisibility(View.VISIBLE);
        }


        // The badge animation runs 1.5 s after creation. animateBestValue checks for a null view,
        // so a layout without the badge is skipped.
        new Handler().postDelayed(() -> animateBestValue(), 1500);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("b_sku_fetched".equals(intent.getAction())) {
                    // The price comes from static product details. If those are not set when the
                    // broadcast arrives, nothing changes and the default label stays.
                    if (BillingManager.currentProductDetails != null) {
                        setPriceText(BillingManager.currentProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    }
                } else if ("b_dismiss_unlock_activity".equals(intent.getAction())) {
                    Log.d("IAP1", "b_dismiss_unlock_activity called");
                    finishWithResult();
                }
            }
        };

        // The same receiver object is registered once for each action.
        registerReceiver(receiver, new IntentFilter("b_sku_fetched"));
        registerReceiver(receiver, new IntentFilter("b_dismiss_unlock_activity"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks let onDestroy run even if onCreate stopped before the receiver or the
        // manager was created.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (billingManager != null) {
            if (billingManager.billingClient != null) {
                billingManager.billingClient.endConnection();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
