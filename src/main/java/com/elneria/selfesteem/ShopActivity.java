/*
 * Shows an in-app shop page in a WebView with close, back, forward and refresh controls. onCreate
 * picks the start address from a prompt test, a preferences flag and the network state, then loads
 * it. The WebView client shows a spinner while a page loads. It also swaps each arrow between its
 * active and disabled image according to the WebView's history. Every link is checked: marked
 * links record a reminder date before they load, and ext links open outside the app.
 */
package com.elneria.selfesteem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AppHelper;

public class ShopActivity extends Activity {
    private WebView webView;
    private void onCloseClick(View v) {
        AppHelper.logAnalyticsEvent(this,"shop_close_btn_click");
        finish();
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    private void onBackClick(View v) {
        // Back and forward use the WebView's own history and do nothing when there is no entry in
        // that direction.
        webView.goBack();
    }

    private void onForwardClick(View v) {
        webView.goForward();
    }

    private void onRefreshClick(View v) {
        webView.reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_shop);
        AppHelper.styleStatusBar(this);
        // The shared "HomeActivity" file, where the remote config stores shopUrlOverrideKey; this
        // activity's own getPreferences file holds nothing.
        SharedPreferences prefs = getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);

        webView = (WebView) findViewById(R.id.shop_screen_webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        TextView titleView = (TextView) findViewById(R.id.title_shop);
        titleView.setText(Strings.shopLabel);

        ImageButton closeButton = (ImageButton) findViewById(R.id.shop_close);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        ImageButton backButton = (ImageButton) findViewById(R.id.shop_back);
        backButton.setOnClickListener(v-> onBackClick(v));

        ImageButton forwardButton = (ImageButton) findViewById(R.id.shop_forward);
        forwardButton.setOnClickListener(v -> onForwardClick(v));

        ImageButton refreshButton = (ImageButton) findViewById(R.id.shop_refresh);
        refreshButton.setOnClickListener(v -> onRefreshClick(v));

        // The address is chosen in order, and the last match wins. The alt address is the default,
        // the opt-in address is used when AppHelper says the prompt should show, and shopUrl is
        // used whenever the override flag is true. For example, flag false and prompt true gives
        // shopOptinUrl, while flag true gives shopUrl whatever the prompt says.
        String preShow = Strings.shopUrlAlt;
        preShow = AppHelper.shouldShowPrompt(getApplicationContext()) ? Strings.shopOptinUrl : preShow;
        String url = prefs.getBoolean(PrefKeys.shopUrlOverrideKey, false) ? Strings.shopUrl : preShow;
        // Offline: show the bundled page for the current language
        url = AppHelper.isNetworkConnected(getApplicationContext()) ? url : "file:///android_asset/default_" + Strings.languageCode + ".html";
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner shown in onPageStarted is hidden again when any page finishes.
                findViewById(R.id.progress1).setVisibility(View.GONE);

                // Each arrow exists twice, active and disabled. After every load exactly one of
                // each pair is visible, matching canGoBack and canGoForward.
                if (view.canGoBack()) {
                    findViewById(R.id.shop_back).setVisibility(View.VISIBLE);
                    findViewById(R.id.shop_back_disabled).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.shop_back).setVisibility(View.GONE);
                    findViewById(R.id.shop_back_disabled).setVisibility(View.VISIBLE);
                }
                if (view.canGoForward()) {
                    findViewById(R.id.shop_forward).setVisibility(View.VISIBLE);
                    findViewById(R.id.shop_forward_disabled).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.shop_forward).setVisibility(View.GONE);
                    findViewById(R.id.shop_forward_disabled).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                findViewById(R.id.progress1).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are matched by substring and tested in order, so a URL containing both
                // formsubmit=1 and ext=1 is treated as a form submit and stays in the WebView.
                Context context;
                String key;
                if (url.contains("formsubmit=1")) {
                    context = getApplicationContext();
                    key = PrefKeys.optInKey;
                } else if (url.contains("nothanks=1")) {
                    context = getApplicationContext();
                    key = PrefKeys.NoThanksKey;
                } else if (url.contains("ext=1")) {
                    // Returning true stops the WebView from loading the ext link itself, and the
                    // system picks an app to view it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    // Unmarked links load inside the WebView.
                    return false;
                }
                // Both marked cases store a reminder date under their own key and still return
                // false, so the page also loads in the WebView.
                AppHelper.storeReminderDate(context, key);
                return false;
            }
        });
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
