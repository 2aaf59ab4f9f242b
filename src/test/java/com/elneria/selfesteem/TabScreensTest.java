package com.elneria.selfesteem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Instructions, Interact and More tabs. */
public class TabScreensTest extends AppTestSupport {

    private View tap(int tabId) {
        home.findViewById(tabId).performClick();
        idle(Duration.ofMillis(100));
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Taps the view and names what it opened: the link, else the app, else the chooser's type. */
    private String opens(View page, int id) {
        page.findViewById(id).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        return intent.getDataString() != null ? intent.getDataString() : intent.getPackage() != null ? intent.getPackage() : intent.getType();
    }

    private String bundledPage(View page, int webViewId) throws IOException {
        String url = shadowOf((WebView) page.findViewById(webViewId)).getLastLoadedUrl();
        home.getAssets().open(url.replace("file:///android_asset/", "")).close();
        return url;
    }

    private void showInstructionsTab() {
        App.getPrefs().edit().putBoolean("b4firebaseconfig1", true).putBoolean(PrefKeys.show_shop, false).commit();
        startHome();
    }

    @Test
    public void instructionsTabShowsTheBundledPageAndOpensUnlockAndShare() throws IOException {
        showInstructionsTab();
        View page = tap(R.id.InstructionsTabLayout);
        assertEquals("file:///android_asset/hypnoticInstruction.html", bundledPage(page, R.id.instructions_screen_webView));
        assertEquals(UnlockActivity.class.getName(), opens(page, R.id.unlockImageButton));
        assertEquals(ShareActivity.class.getName(), opens(page, R.id.shareImageButton));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void instructionsTabShowsTheTabletPageOnLargeScreens() throws IOException {
        showInstructionsTab();
        View page = tap(R.id.InstructionsTabLayout);
        assertEquals("file:///android_asset/hypnoticInstruction-ipad.html", bundledPage(page, R.id.instructions_screen_webView));
    }

    @Test
    public void interactRowsFollowInstalledAppsAndSettingsAndOpenTheirLinks() {
        startHome();
        View page = tap(R.id.InteractTabLayout);
        int[] appRows = {R.id.interact_screen_facebookRelativeLayout, R.id.interact_screen_likeUs_RelativeLayout,
                R.id.interact_screen_whatsappRelativeLayout, R.id.interact_screen_twitterRelativeLayout,
                R.id.interact_screen_followUs_RelativeLayout, R.id.interact_screen_moreAppsButtons};
        for (int row : appRows) {
            assertEquals(View.GONE, page.findViewById(row).getVisibility());
        }

        for (String app : new String[]{"com.facebook.katana", "com.twitter.android", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(home.getPackageManager()).installPackage(info);
        }
        App.getPrefs().edit().putString(PrefKeys.more_show_review_url_in, "otherapp").commit();
        page = tap(R.id.InteractTabLayout);
        for (int row : appRows) {
            assertEquals(View.VISIBLE, page.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.interact_screen_dynamic3_RelativeLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.interact_screen_dynamic4_RelativeLayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.interact_screen_dynamic1Badge).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.interact_screen_dynamic2Badge).getVisibility());

        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.interact_screen_moreAppsButtons, R.id.interact_screen_sendFeedback_RelativeLayout,
                R.id.interact_screen_emailRelativeLayout, R.id.interact_screen_facebookRelativeLayout,
                R.id.interact_screen_likeUs_RelativeLayout, R.id.interact_screen_whatsappRelativeLayout,
                R.id.interact_screen_twitterRelativeLayout, R.id.interact_screen_followUs_RelativeLayout,
                R.id.interact_screen_termsRelativeLayout, R.id.interact_screen_instructions_RelativeLayout,
                R.id.interact_screen_dynamic1_RelativeLayout}) {
            opened.add(opens(page, id));
        }
        assertEquals(Arrays.asList(Strings.marketSearchUrl, Strings.supportUrl, "message/rfc822", "com.facebook.katana",
                "https://www.facebook.com/examplepage", "whatsapp://send?text=" + Strings.shareMessageText,
                "com.twitter.android", "http://twitter.com/brightmeadowstudio", Strings.termsUrl,
                Strings.instructionsRedirectUrl, "https://studio.example/moregp2/selfesteem.html"), opened);
        assertEquals(View.GONE, page.findViewById(R.id.interact_screen_dynamic1Badge).getVisibility());
        assertEquals(View.GONE, tap(R.id.InteractTabLayout).findViewById(R.id.interact_screen_dynamic1Badge).getVisibility());
    }

    @Test
    public void moreTabLoadsReviewOrMoreAppsOnlineAndTheBundledPageOfflineOnEachReturn() throws IOException {
        startHome();
        View page = tap(R.id.MoreTabLayout);
        WebView web = page.findViewById(R.id.more_screen_webView);
        assertEquals(Strings.reviewUrl, shadowOf(web).getLastLoadedUrl());

        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        tap(R.id.ListenTabButton);
        shadowOf(network).setActiveNetworkInfo(null);
        tap(R.id.MoreTabLayout);
        assertEquals("file:///android_asset/default_EN.html", bundledPage(page, R.id.more_screen_webView));

        tap(R.id.ListenTabButton);
        shadowOf(network).setActiveNetworkInfo(online);
        App.getPrefs().edit().putString(PrefKeys.more_show_review_url_in, "otherapp").commit();
        tap(R.id.MoreTabLayout);
        assertEquals(Strings.moreAppsUrl, shadowOf(web).getLastLoadedUrl());
    }
}
