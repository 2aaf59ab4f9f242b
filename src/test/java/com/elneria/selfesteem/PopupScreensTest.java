/*
 * Drives the Shop, Share and Rate activities through Robolectric by clicking the home screen's
 * tabs and buttons, taking the intent the click launched, and building the target activity from
 * that intent, so each screen starts with the same intent the app sends. The open helper chains
 * the tab click, a short idle, an optional second click and a check on the target class; tap and
 * shown then act on the built activity. Tests change preferences, installed packages or the shadow
 * network before reopening a screen. Assertions read shadow WebView state, started intents and
 * finishing flags.
 */
package com.elneria.selfesteem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The Shop, Share and Rate screens, opened as the user opens them. */
public class PopupScreensTest extends AppTestSupport {

    /**
     * A buttonId of 0 means the tab click alone starts the activity, as the Shop tab does;
     * otherwise the button is clicked after the 100 ms idle.
     */
    private <T extends Activity> T open(Class<T> type, int tabId, int buttonId) {
        home.findViewById(tabId).performClick();
        idle(Duration.ofMillis(100));
        if (buttonId != 0) {
            home.findViewById(buttonId).performClick();
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each open consumes
        // exactly one launch and the class check fails if the click started something else.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and WebView
        // client exist before the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Idles 100 ms after the click so work the click handler posted has run before the next
     * assertion.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ofMillis(100));
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with that id.
     */
    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void shopPageFollowsOverrideOptInAndNetworkAndItsLinksAndButtonsWork() {
        startHome();
        // commit writes synchronously, so the override flag is stored before the shop activity is
        // built and chooses Strings.shopUrl.
        App.getPrefs().edit().putBoolean(PrefKeys.shopUrlOverrideKey, true).commit();
        ShopActivity shop = open(ShopActivity.class, R.id.ShopTabLayout, 0);
        WebView web = shop.findViewById(R.id.shop_screen_webView);
        assertEquals(Strings.shopUrl, shadowOf(web).getLastLoadedUrl());

        App.getPrefs().edit().putBoolean(PrefKeys.shopUrlOverrideKey, false).commit();
        shop = open(ShopActivity.class, R.id.ShopTabLayout, 0);
        web = shop.findViewById(R.id.shop_screen_webView);
        assertEquals(Strings.shopOptinUrl, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The form-submit and no-thanks URLs return false, so the WebView keeps loading them, and
        // each stores its own preference key; any other URL returns true and is passed to a new
        // activity with the same data string.
        assertFalse(client.shouldOverrideUrlLoading(web, Strings.shopOptinUrl + "?formsubmit=1"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(shop).contains(PrefKeys.optInKey));
        assertFalse(client.shouldOverrideUrlLoading(web, Strings.shopOptinUrl + "?nothanks=1"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(shop).contains(PrefKeys.NoThanksKey));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.studio.example/item?ext=1"));
        assertEquals("https://shop.studio.example/item?ext=1", shadowOf(shop).getNextStartedActivity().getDataString());

        // the user follows a link in the page, which then finishes loading
        shadowOf(web).pushEntryToHistory(Strings.shopOptinUrl);
        // Two history entries leave the current page with one page behind and none ahead, so after
        // onPageFinished back is expected shown, forward gone and the progress bar hidden again.
        shadowOf(web).pushEntryToHistory("https://shop.studio.example/item");
        client.onPageStarted(web, web.getUrl(), null);
        assertEquals(View.VISIBLE, shown(shop, R.id.progress1));
        client.onPageFinished(web, web.getUrl());
        assertEquals(View.VISIBLE, shown(shop, R.id.shop_back));
        assertEquals(View.GONE, shown(shop, R.id.shop_forward));
        assertEquals(View.GONE, shown(shop, R.id.progress1));
        // Going back leaves a page ahead, so the next onPageFinished shows forward; the counts
        // below check that each toolbar button reached the WebView exactly once.
        tap(shop, R.id.shop_back);
        client.onPageFinished(web, web.getUrl());
        assertEquals(View.VISIBLE, shown(shop, R.id.shop_forward));
        tap(shop, R.id.shop_forward);
        tap(shop, R.id.shop_refresh);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the reopened shop load the bundled English asset page
        // instead of a remote URL.
        shadowOf(network).setActiveNetworkInfo(null);
        shop = open(ShopActivity.class, R.id.ShopTabLayout, 0);
        assertEquals("file:///android_asset/default_EN.html", shadowOf((WebView) shop.findViewById(R.id.shop_screen_webView)).getLastLoadedUrl());
        tap(shop, R.id.shop_close);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shareScreenShowsAButtonPerInstalledEnabledAppAndOpensEmailAndFacebook() {
        startHome();
        ShareActivity share = open(ShareActivity.class, R.id.MoreTabLayout, R.id.shareImageButton);
        // Before any sharing apps are installed, only the email button among these three is
        // expected to show.
        assertEquals(View.GONE, shown(share, R.id.shareScreen_facebook));
        assertEquals(View.GONE, shown(share, R.id.shareScreen_whatsapp));
        assertEquals(View.VISIBLE, shown(share, R.id.shareScreen_emailApp));

        // Installing the three packages through the shadow package manager makes them visible to
        // the share screen; Twitter is installed but turned off by preference, so its button must
        // stay gone while Facebook and WhatsApp appear.
        for (String app : new String[]{"com.facebook.katana", "com.twitter.android", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(home.getPackageManager()).installPackage(info);
        }
        App.getPrefs().edit().putBoolean(PrefKeys.enableTwitterKey, false).commit();
        share = open(ShareActivity.class, R.id.MoreTabLayout, R.id.shareImageButton);
        assertEquals(View.VISIBLE, shown(share, R.id.shareScreen_facebook));
        assertEquals(View.VISIBLE, shown(share, R.id.popup_fb_like));
        assertEquals(View.VISIBLE, shown(share, R.id.shareScreen_whatsapp));
        assertEquals(View.GONE, shown(share, R.id.shareScreen_twitter));

        tap(share, R.id.shareScreen_emailApp);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email button wraps a message/rfc822 intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        tap(share, R.id.popup_fb_like);
        assertEquals("https://www.facebook.com/examplepage", shadowOf(share).getNextStartedActivity().getDataString());
        tap(share, R.id.shareScreen_facebook);
        assertEquals("com.facebook.katana", shadowOf(share).getNextStartedActivity().getPackage());
        tap(share, R.id.popup_crossButton);
        assertTrue(share.isFinishing());
    }

    @Test
    public void rateScreenYesRatesNowOrLaterAndNoIsRememberedAndCloses() {
        // a pro user past the star threshold gets the rate button on the tabs
        App.getPrefs().edit().putBoolean(PrefKeys.purchasedProKey, true).putInt(PrefKeys.SessionCount, 4).commit();
        startHome();
        RateActivity rate = open(RateActivity.class, R.id.MoreTabLayout, R.id.unlockImageButton);
        // Yes hides the no button and shows later; sure then opens the market listing for the
        // package and stores ratingdone, and the screen has finished after a further 2 s idle.
        tap(rate, R.id.rate_btn_enjoy_yes);
        assertEquals(View.GONE, shown(rate, R.id.rate_btn_enjoy_no));
        assertEquals(View.VISIBLE, shown(rate, R.id.rate_btn_later));
        tap(rate, R.id.rate_btn_sure);
        assertEquals("market://details?id=" + Strings.packageName, shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(App.getPrefs().getBoolean("ratingdone", false));
        idle(Duration.ofSeconds(2));
        assertTrue(rate.isFinishing());

        rate = open(RateActivity.class, R.id.MoreTabLayout, R.id.unlockImageButton);
        tap(rate, R.id.rate_btn_enjoy_yes);
        tap(rate, R.id.rate_btn_later);
        assertTrue(rate.isFinishing());

        rate = open(RateActivity.class, R.id.MoreTabLayout, R.id.unlockImageButton);
        // No shows the sorry text and stores enjoyapp_no; the screen is still open after 2 s but
        // finished after 3 s, so its closing delay falls between the two idles.
        tap(rate, R.id.rate_btn_enjoy_no);
        assertEquals(View.VISIBLE, shown(rate, R.id.rate_txt_sorry));
        assertTrue(App.getPrefs().getBoolean(PrefKeys.enjoyapp_no, false));
        idle(Duration.ofSeconds(2));
        assertFalse(rate.isFinishing());
        idle(Duration.ofSeconds(1));
        assertTrue(rate.isFinishing());
    }
}
