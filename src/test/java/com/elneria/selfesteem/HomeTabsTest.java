/*
 * Starts HomeActivity through AppTestSupport and checks the first screen, the tab bar, recreation
 * and the remote config defaults. Helpers read which drawable resource an icon came from, which
 * fragment is visible and whether a broadcast action was sent. tap clicks a view and then moves
 * the fake clock 100 ms, so fragment transactions and posted work finish before the next
 * assertion. Preferences a test needs are written before startHome, so the start sees them.
 */
package com.elneria.selfesteem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start, the tab bar and the remote config defaults. */
public class HomeTabsTest extends AppTestSupport {

    /**
     * The id must name an ImageView or the cast fails. The drawable's shadow gives the resource it
     * was created from, so selected and unselected icons are compared by resource id.
     */
    private int shownIcon(int tabId) {
        return shadowOf(((ImageView) home.findViewById(tabId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks at every broadcast the application has sent so far, so a match can come from any
     * earlier point in the test.
     */
    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also expects the listen fragment to be the player's audio player and "3,10,25" stored as the
     * rating popup setting. The restore broadcast is checked on both sides of its timing: not sent
     * after about 4 s of idling, sent by about 6 s.
     */
    @Test
    public void startOpensListenBindsServiceStoresConfigAndRunsRestoreCheck() {
        startHome();
        assertTrue(home.listenFragment.isVisible());
        assertEquals(R.drawable.tab_listen_selected, shownIcon(R.id.ListenTabButton));
        assertSame(home.listenFragment, home.getPlayer().getAudioPlayer());
        assertEquals("3,10,25", App.getPrefs().getString(PrefKeys.ratingPopupShowOnKey, null));

        idle(Duration.ofSeconds(4));
        assertFalse(broadcastSent("b_no_restore_iap"));
        idle(Duration.ofSeconds(2));
        assertTrue(broadcastSent("b_no_restore_iap"));
    }

    /**
     * Gives the first visible fragment in the manager's list, or null when none is visible.
     */
    private Class<?> shownScreen() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment.getClass();
            }
        }
        return null;
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        idle(Duration.ofMillis(100));
    }

    /**
     * Each tap swaps the selected and unselected icons, and a badge goes invisible once its tab is
     * tapped. The settings tab is tapped three times: it opens the dialog, a tap right after
     * dismissing opens nothing, and after 3 s it opens again.
     */
    @Test
    public void tabsShowTheirScreenSelectTheirIconAndShowConfigBadges() {
        // an earlier config turned the shop's new badge on
        App.getPrefs().edit().putBoolean("b4firebaseconfig1", true).putBoolean(PrefKeys.show_shop, true)
                .putBoolean(PrefKeys.showGraphicsNewBadgeKey, true).commit();
        startHome();
        assertEquals(View.GONE, home.findViewById(R.id.InstructionsTabLayout).getVisibility());
        tap(R.id.InteractTabLayout);
        assertEquals(InteractFragment.class, shownScreen());
        assertEquals(R.drawable.tab_interact_selected, shownIcon(R.id.InteractTabLayout));
        assertEquals(R.drawable.tab_listen_unselected, shownIcon(R.id.ListenTabButton));

        // Gives the badges 5 s to appear before the taps that should hide them.
        idle(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, home.moreBadge.getVisibility());
        assertEquals(View.VISIBLE, home.shopBadge.getVisibility());
        tap(R.id.MoreTabLayout);
        assertEquals(MoreFragment.class, shownScreen());
        assertEquals(R.drawable.tab_more_selected, shownIcon(R.id.MoreTabLayout));
        assertEquals(R.drawable.tab_interact_unselected, shownIcon(R.id.InteractTabLayout));
        assertEquals(View.INVISIBLE, home.moreBadge.getVisibility());

        // The shop tab starts ShopActivity instead of showing a fragment.
        tap(R.id.ShopTabLayout);
        assertEquals(ShopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.INVISIBLE, home.shopBadge.getVisibility());

        tap(R.id.SettingTabLayout);
        assertTrue(home.settingsFragment.isAdded());
        home.settingsFragment.dismiss();
        idle(Duration.ofMillis(100));
        tap(R.id.SettingTabLayout);
        assertFalse(home.settingsFragment.isAdded());
        idle(Duration.ofSeconds(3));
        tap(R.id.SettingTabLayout);
        assertTrue(home.settingsFragment.isAdded());
    }

    /**
     * The rewind tap leaves a dialog open across recreation. Afterwards the frame must hold
     * exactly four tab fragments rather than a second set, the dialog must be back under tag
     * "100", and exactly one service connection must be unbound.
     */
    @Test
    public void recreatedHomeHoldsOneSetOfTabsKeepsItsDialogAndUnbindsTheOldOne() {
        startHome();
        tap(R.id.listen_screen_rewind_button);
        controller.recreate();
        home = controller.get();
        idle(Duration.ofMillis(100));
        assertEquals(4, home.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment.getId() == R.id.frameLayout).count());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("100") instanceof ChoiceDialogFragment);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /**
     * Each value written here differs from its default, and after the start each key must hold the
     * default again. For example, the discount show-on string becomes empty and the share strip
     * and Fb flags are back on.
     */
    @Test
    public void remoteConfigDefaultsReplaceTheStoredSettings() {
        App.getPrefs().edit().putBoolean("b4firebaseconfig1", true).putBoolean(PrefKeys.showIceCreamNewBadgeKey, false)
                .putString("interactlink1_url", "").putString(PrefKeys.discountShowOnKey, "5")
                .putBoolean(PrefKeys.discountPopupEnableKey, true).putBoolean(PrefKeys.shareStripEnabledKey, false)
                .putBoolean(PrefKeys.enableFbKey, false).putBoolean(PrefKeys.shopUrlOverrideKey, true).commit();
        startHome();
        SharedPreferences prefs = App.getPrefs();
        assertTrue(prefs.getBoolean(PrefKeys.showIceCreamNewBadgeKey, false));
        assertEquals("https://studio.example/moregp2/selfesteem.html", prefs.getString("interactlink1_url", null));
        assertEquals("Our Other Hypnosis Apps", prefs.getString("interactlink1_text", null));
        assertEquals("selfesteem", prefs.getString("interactlink3_appids", null));
        assertTrue(prefs.getBoolean("interactlink1_showbadge", false));
        assertEquals("", prefs.getString(PrefKeys.discountShowOnKey, null));
        assertFalse(prefs.getBoolean(PrefKeys.discountPopupEnableKey, true));
        assertTrue(prefs.getBoolean(PrefKeys.shareStripEnabledKey, false));
        assertTrue(prefs.getBoolean(PrefKeys.enableFbKey, false));
        assertFalse(prefs.getBoolean(PrefKeys.shopUrlOverrideKey, true));
    }
}
