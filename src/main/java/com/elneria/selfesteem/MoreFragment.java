/*
 * Shows a web page in the More tab. Online, it loads the review page or the more-apps page chosen
 * by getHomeUrl; offline, it loads a bundled asset page for the current language. Links tapped
 * inside the page open in an external app through ACTION_VIEW instead of in the WebView. The page
 * reloads each time the fragment becomes visible again, and the header buttons offer
 * rate-or-unlock and share through HomeActivity.
 */
package com.elneria.selfesteem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppHelper;

@SuppressLint("SetJavaScriptEnabled")
public class MoreFragment extends Fragment {

    private WebView webView;

    /**
     * Example: the default "*" gives reviewUrl, and so does a stored list that isAppListed
     * accepts. Any other list gives moreAppsUrl.
     */
    private String getHomeUrl() {
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        String showReviewList = preferences.getString(PrefKeys.more_show_review_url_in, "*");
        Log.d("IAP1", "Bundle IDs: " + showReviewList);

        if(showReviewList.equals("*") || AppHelper.isAppListed(showReviewList))
            return Strings.reviewUrl;
        else
            return Strings.moreAppsUrl;
    }

    private void onRateOrUnlockClick(boolean purchased, HomeActivity activity, View v) {
        if(purchased) {
            AppHelper.logAnalyticsEvent(getActivity(),"more_rate_btn_click");
            activity.openReviewActivity();
        }
        else {
            AppHelper.logAnalyticsEvent(getActivity(),"more_unlock_btn_click");
            activity.showUnlockActivity();
        }
    }

    private void onShareClick(HomeActivity activity, View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"more_share_btn_click");
        activity.openShareActivity();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.layout_more_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.title_more);
        title.setTypeface(((HomeActivity)getActivity()).fontThin);
        title.setText(Strings.moreLabel);

        webView = (WebView) view.findViewById(R.id.more_screen_webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Need for javascript in webpage
        webView.getSettings().setJavaScriptEnabled(true);

        if (AppHelper.isNetworkConnected(getContext())) {
            webView.loadUrl(getHomeUrl());
        }
        else {
            // The asset name is built from the language code, so a bundled default_<code>.html
            // must exist for each code in use.
            webView.loadUrl("file:///android_asset/default_" + Strings.languageCode + ".html");
        }

        // Returning true keeps the WebView from navigating itself, even when no app can take the
        // link. Only the failed launch is printed, and the current page stays shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    MoreFragment.this.startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        setupButtons(view);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The page is reloaded when the fragment is shown again, so a return visit starts from the
        // home page. The first call (hidden) loads nothing.
        if (!hidden && webView != null) {
            if (AppHelper.isNetworkConnected(getContext())) {
                webView.loadUrl(getHomeUrl());
            }
            else {
                webView.loadUrl("file:///android_asset/default_" + Strings.languageCode + ".html");
            }
        }
    }

    /**
     * Sets up the same unlock and share logic as InteractFragment.setupUnlockAndShare, but with
     * "more_" analytics names. The purchase flag is captured in the listener when the view is
     * built.
     */
    public void setupButtons(View v) {
        HomeActivity activity = (HomeActivity) getActivity();
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        boolean purchased = preferences.getBoolean(PrefKeys.purchasedProKey, false);
        ImageButton unlockBtn = v.findViewById(R.id.unlockImageButton);

        if(purchased) {
            int starThrehold = preferences.getInt(PrefKeys.sharingStarAfterKey, 0);
            int sessionCount = preferences.getInt(PrefKeys.SessionCount, 0);
            // The star appears only for purchased users once the session count reaches a positive
            // threshold; threshold 0 keeps the button hidden.
            if(starThrehold > 0 && starThrehold<=sessionCount) {
                unlockBtn.setImageResource(R.drawable.listen_star_symbol);
                unlockBtn.setVisibility(View.VISIBLE);
            }
            else
                unlockBtn.setVisibility(View.GONE);
        }

        unlockBtn.setOnClickListener(v1 -> onRateOrUnlockClick(purchased, activity, v1));

        ImageButton shareBtn = v.findViewById(R.id.shareImageButton);
        shareBtn.setOnClickListener(v1 -> onShareClick(activity, v1));
    }
}
