/*
 * Builds the instructions screen: a title in the host's thin font, a bundled HTML page in a
 * WebView, and two buttons. The host must be a HomeActivity, since it is cast to one for the font
 * and for every button action. Each click logs an analytics event and then hands off to the host,
 * and the stored pro-purchase flag decides whether the first button rates or unlocks.
 */
package com.elneria.selfesteem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppHelper;

public class InstructionsFragment extends Fragment{

    /**
     * isPro is the value captured when the buttons were set up, so a purchase made while this view
     * exists changes the action only after the view is rebuilt.
     */
    private void onRateOrUnlockClick (boolean isPro, HomeActivity parent, View v)
    {
        if (isPro)
        {
            AppHelper.logAnalyticsEvent(getActivity(), "instructions_rate_btn_click");
            parent.openReviewActivity();
        }
        else
        {
            AppHelper.logAnalyticsEvent(getActivity(), "instructions_lock_btn_click");
            parent.showUnlockActivity();
        }
    }

    private void onShareClick (HomeActivity parent, View v)
    {
        AppHelper.logAnalyticsEvent(getActivity(), "instructions_share_btn_click");
        parent.openShareActivity ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View home = inflater.inflate(R.layout.layout_instructions_fragment, container, false);
        TextView titleView = (TextView) home.findViewById(R.id.title_instructions);
        titleView.setTypeface (((HomeActivity)getActivity()).fontThin);
        titleView.setText(Strings.instructionsLabel);

        // A failure while setting up the page is only printed; the view is still returned with its
        // buttons wired, and the page area stays empty.
        try {
            WebView mWebView = (WebView)home.findViewById(R.id.instructions_screen_webView);

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            String pageLocation = "file:///android_asset/hypnoticInstruction.html";
            // Only the size bits of screenLayout are compared, so LARGE and XLARGE screens get the
            // tablet page, while a NORMAL phone screen falls below LARGE and keeps the default
            // one.
            boolean tablet = (getActivity().getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            if (tablet)
                pageLocation = "file:///android_asset/hypnoticInstruction-ipad.html";

            mWebView.loadUrl(pageLocation);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        setupUnlockAndShareButtons (home);
        return home;
    }

    public void setupUnlockAndShareButtons (View rootView)
    {
        HomeActivity myParent = (HomeActivity) getActivity();
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        final boolean isPro = prefs.getBoolean(PrefKeys.purchasedProKey, false);


        ImageButton button = (ImageButton) rootView.findViewById(R.id.unlockImageButton);

        // Buyers see the star only with a positive threshold under sharingStarAfterKey and a
        // SessionCount at least that high: threshold 5 hides it at 4 sessions and shows it from 5.
        // Without pro the button keeps its look and visibility from the layout.
        if (isPro)
        {
            int showStar = prefs.getInt (PrefKeys.sharingStarAfterKey, 0);
            if (showStar > 0) {
                int sessionCount = prefs.getInt (PrefKeys.SessionCount,0);
                if (sessionCount >= showStar)
                {
                    button.setImageResource(R.drawable.listen_star_symbol);
                    button.setVisibility(View.VISIBLE);
                }
                else
                    button.setVisibility(View.GONE);
            }
            else
                button.setVisibility(View.GONE);
        }

        button.setOnClickListener(v -> {
            onRateOrUnlockClick (isPro, myParent, v);
        });

        ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.shareImageButton);
        shareButton.setOnClickListener(v -> onShareClick (myParent, v));

    }

}
