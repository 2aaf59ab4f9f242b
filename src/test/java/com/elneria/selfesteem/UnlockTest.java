package com.elneria.selfesteem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The unlock screen, restoring a purchase and the pro gating. */
public class UnlockTest extends AppTestSupport {

    private View lock() {
        return home.listenFragment.getView().findViewById(R.id.unlockImageButton);
    }

    private void assertOpened(Class<?> screen) {
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private UnlockActivity openUnlock() {
        lock().performClick();
        Intent next = shadowOf(home).peekNextStartedActivity();
        assertOpened(UnlockActivity.class);
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, next).setup().get();
        idle(Duration.ofMillis(100));
        return unlock;
    }

    private Button buy(UnlockActivity unlock) {
        return unlock.findViewById(R.id.unlock_upgradeButton);
    }

    private static boolean isPro() {
        return App.getPrefs().getBoolean(PrefKeys.purchasedProKey, false);
    }

    private ListView openSettings() {
        home.findViewById(R.id.SettingTabLayout).performClick();
        idle(Duration.ofMillis(500));
        return home.settingsFragment.settingsFragment.getView().findViewById(R.id.settings_listView);
    }

    @Test
    public void purchaseUnlocksPro() {
        startHome();
        BillingClient.setProductForTest(Strings.iapProductId, "$4.99");
        UnlockActivity unlock = openUnlock();
        assertNull(unlock.findViewById(R.id.bestvalue));
        assertEquals("Lifetime Access for $4.99", buy(unlock).getText().toString());
        BillingClient.setNextPurchaseForTest(Purchase.PurchaseState.PURCHASED);
        buy(unlock).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(unlock.isFinishing());
        assertTrue(isPro());
        assertEquals(Strings.advancedFeaturesAvailableMessage, ShadowToast.getTextOfLatestToast());
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab.getId() == R.id.frameLayout) {
                assertEquals(View.GONE, tab.getView().findViewById(R.id.unlockImageButton).getVisibility());
            }
        }
    }

    @Test
    public void restoreQueriesHistory() {
        startHome();
        idle(Duration.ofSeconds(5));
        assertEquals(0, ShadowToast.shownToastCount());
        ListView list = openSettings();
        list.setSelection(list.getCount() - 1);
        idle(Duration.ofMillis(100));
        View restore = list.findViewById(R.id.settings_restoreButton);
        restore.performClick();
        idle(Duration.ofMillis(100));
        assertEquals(Strings.notPurchasedMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(isPro());
        BillingClient.setOwnedForTest(Strings.dealProductId);
        restore.performClick();
        idle(Duration.ofMillis(100));
        assertTrue(isPro());
        assertEquals(Strings.advancedFeaturesAvailableMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proGatingAndStar() {
        startHome();
        ListView list = openSettings();
        CustomComponents.MySwitch booster = list.getChildAt(4).findViewById(R.id.settings_screen_item_toggleSwtich);
        booster.performClick();
        assertOpened(UnlockActivity.class);
        idle(Duration.ofMillis(500));
        assertFalse(booster.isChecked());
        View slider = home.listenFragment.getView().findViewById(R.id.listen_screen_hypnotic_seekbar);
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertOpened(UnlockActivity.class);
        App.getPrefs().edit().putInt(PrefKeys.SessionCount, 4).apply();
        BillingClient.setOwnedForTest(Strings.iapProductId);
        idle(Duration.ofSeconds(5));
        assertTrue(isPro());
        ImageButton star = (ImageButton) lock();
        assertEquals(View.VISIBLE, star.getVisibility());
        assertEquals(R.drawable.listen_star_symbol, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertOpened(RateActivity.class);
    }

    @Test
    public void dealSelection() {
        startHome();
        BillingClient.setProductForTest(Strings.iapProductId, "$4.99");
        BillingClient.setProductForTest(Strings.dealProductId, "$1.99");
        App.getPrefs().edit().putBoolean(PrefKeys.discountPopupEnableKey, true)
                .putString(PrefKeys.discountShowOnKey, "2,5").putInt(PrefKeys.SessionCount, 2).apply();
        UnlockActivity deal = openUnlock();
        assertNotNull(deal.findViewById(R.id.bestvalue));
        assertEquals("Lifetime Access for $1.99", buy(deal).getText().toString());
        deal.findViewById(R.id.popup_crossButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Strings.oneTimeOfferQuestion, shadowOf(ask).getMessage().toString());
        assertFalse(deal.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(deal.isFinishing());
        // a deal is shown once per listed session count, and only while enabled
        assertEquals("Lifetime Access for $4.99", buy(openUnlock()).getText().toString());
        App.getPrefs().edit().putInt(PrefKeys.SessionCount, 3).apply();
        assertEquals("Lifetime Access for $4.99", buy(openUnlock()).getText().toString());
        App.getPrefs().edit().putInt(PrefKeys.SessionCount, 5).putBoolean(PrefKeys.discountPopupEnableKey, false).apply();
        assertEquals("Lifetime Access for $4.99", buy(openUnlock()).getText().toString());
        App.getPrefs().edit().putBoolean(PrefKeys.discountPopupEnableKey, true).apply();
        assertEquals("Lifetime Access for $1.99", buy(openUnlock()).getText().toString());
    }

    @Test
    public void billingBranches() {
        startHome();
        BillingClient.setProductForTest(Strings.iapProductId, "$4.99");
        UnlockActivity unlock = openUnlock();
        buy(unlock).performClick();
        idle(Duration.ofMillis(100));
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(unlock.isFinishing());
        unlock.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), null);
        assertEquals(Strings.genericErrorMessage, ShadowToast.getTextOfLatestToast());
        BillingClient.setNextPurchaseForTest(Purchase.PurchaseState.PENDING);
        buy(unlock).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(unlock.isFinishing());
        assertFalse(isPro());
    }
}
