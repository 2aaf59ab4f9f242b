/*
 * Builds the interact screen. onCreateView inflates the layout, sets localized labels and fonts
 * from Strings, and wires each row to a handler. Each handler logs an analytics event through
 * AppHelper, then either fires an ACTION_VIEW intent or calls into HomeActivity. Whether the
 * more-apps button, the instructions row, up to nine preference-driven link rows and the Facebook,
 * Twitter and WhatsApp rows are shown depends on the activity's private SharedPreferences and on
 * which packages are installed. The dynamic rows share three arrays indexed by slot number;
 * onCreateView fills them and onDynamicItemClick reads them, so clicks depend on onCreateView
 * having run first.
 */
package com.elneria.selfesteem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppHelper;

public class InteractFragment extends Fragment {

    /**
     * The setup methods called from onCreateView assign these row fields, and onCreateView later
     * hides some of them. They stay null until then.
     */
    private RelativeLayout sendFeedbackLayout, followUsLayout, facebookLayout, likeUsLayout, whatsappLayout,
            twitterLayout, emailLayout, instructionsLayout;
    /**
     * Parallel arrays indexed by dynamic slot number 1..9, with index 0 left empty. dynamicUrls[i]
     * is the link opened when row i is clicked.
     */
    private RelativeLayout[] dynamicLayouts;
    private String[] dynamicUrls;

    /**
     * An entry is set only for slots whose badge was visible when the view was built; the rest
     * stay null.
     */
    private ImageView[] badgeImages ;

    /**
     * The event is logged before launching, so it is recorded even if no app can handle the URL.
     * Any launch failure is printed and otherwise ignored.
     */
    private void openInstructionsLink(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_instructions_click");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Strings.instructionsRedirectUrl));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void openFaq(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_faq_click");
        ((HomeActivity)getActivity()).openWebsite();
    }
    private void shareByEmail(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_email_share_click");
        ((HomeActivity)getActivity()).shareByEmail();
    }
    private void shareOnFacebook(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_facebook_share_click");
        AppHelper.shareToFacebook(getContext());
    }
    private void likeOnFacebook(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_facebook_like_click");
        ((HomeActivity)getActivity()).openFacebookPage();
    }
    private void shareOnWhatsapp(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_whatsapp_share_click");
        AppHelper.shareToWhatsApp(getActivity());
    }
    private void shareOnTwitter(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_twitter_share_click");
        AppHelper.shareToTwitter(getContext());
    }

    private void openTerms(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_terms_click");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Strings.termsUrl));
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same button has two roles: once purchased it opens the review screen, otherwise the
     * unlock screen. The flag is captured when setupUnlockAndShare creates the listener, so a
     * purchase made later is not seen until the view is rebuilt.
     */
    private void onRateOrUnlockClick(boolean purchased, HomeActivity activity, View v) {
        if(purchased) {
            AppHelper.logAnalyticsEvent(getActivity(),"interact_rate_btn_click");
            activity.openReviewActivity();
        }
        else {
            AppHelper.logAnalyticsEvent(getActivity(),"interact_unlock_btn_click");
            activity.showUnlockActivity();
        }
    }
    private void onShareClick(HomeActivity activity, View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_share_btn_click");
        activity.openShareActivity();
    }

    /**
     * Tries Strings.marketSearchUrl first. Only ActivityNotFoundException falls through to the web
     * store page, and a failure of that second launch is not caught here.
     */
    private void openMoreApps(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"interact_more_btn_click");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.marketSearchUrl));
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // Don't try to open market again
            Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * The slot number comes from the tag set in onCreateView: an Integer, turned into text and
     * parsed back. A click clears the slot's showBadge flag so the badge stays hidden on later
     * visits, hides the badge now on screen, logs a per-slot event and opens dynamicUrls[i]. Any
     * exception, such as a missing tag or a URL no app handles, is printed and the click does
     * nothing further.
     */
    private void onDynamicItemClick(View v) {
        try {
            String itemNo = v.getTag().toString();
            int i = Integer.parseInt(itemNo);

            // apply writes to disk in the background, but the in-memory preferences hold 0 at once
            // for the next read.
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt("showBadge" + i, 0);
            editor.apply();

            AppHelper.logAnalyticsEvent(getActivity(),"interact_click_product_" + i);

            // badgeImages[i] is null when the badge was not shown at build time, so this check
            // skips slots without a badge view.
            if(badgeImages != null && badgeImages[i] != null) {
                badgeImages[i].setVisibility(View.GONE);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(dynamicUrls[i]);
            intent.setData(uri);
            getActivity().startActivity(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setupFollowUs(View v) {
        // followUsLayout is kept as a field because onCreateView later hides it together with
        // twitterLayout.
        followUsLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_followUs_RelativeLayout);
        followUsLayout.setOnClickListener(v1 -> followOnTwitter(v1));
    }

    private void setupInstructions(View v) {
        instructionsLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_instructions_RelativeLayout);
        instructionsLayout.setOnClickListener(v1 -> openInstructionsLink(v1));
    }

    /**
     * Every one of these six rows must exist in layout_interact_fragment, since listeners are set
     * without null checks. onCreateView may hide the Facebook, like, WhatsApp and Twitter rows
     * afterwards, but they keep their listeners.
     */
    private void setupSocialButtons(View v) {
        sendFeedbackLayout = v.findViewById(R.id.interact_screen_sendFeedback_RelativeLayout);
        facebookLayout = v.findViewById(R.id.interact_screen_facebookRelativeLayout);
        likeUsLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_likeUs_RelativeLayout);
        whatsappLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_whatsappRelativeLayout);
        twitterLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_twitterRelativeLayout);
        emailLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_emailRelativeLayout);

        sendFeedbackLayout.setOnClickListener(v1 -> openFaq(v1));
        emailLayout.setOnClickListener(v1 -> shareByEmail(v1));
        facebookLayout.setOnClickListener(v1 -> shareOnFacebook(v1));
        likeUsLayout.setOnClickListener(v1 -> likeOnFacebook(v1));
        whatsappLayout.setOnClickListener(v1 -> shareOnWhatsapp(v1));
        twitterLayout.setOnClickListener(v1 -> shareOnTwitter(v1));
    }

    private void setupTerms(View v) {
        RelativeLayout termsLinearLayout = (RelativeLayout) v.findViewById(R.id.interact_screen_termsRelativeLayout);
        termsLinearLayout.setOnClickListener(v1 -> openTerms(v1));
    }

    /**
     * Unlike the other link handlers, a failure here shows a short toast with
     * Strings.genericErrorMessage rather than only printing the stack trace.
     */
    private void followOnTwitter(View v) {
        try {
            AppHelper.logAnalyticsEvent(getActivity(),"interact_twitter_follow_click");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://twitter.com/brightmeadowstudio"));
            getActivity().startActivity(intent);
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_interact_fragment, container, false);
        HomeActivity activity = (HomeActivity)getActivity();
        TextView title = (TextView) view.findViewById(R.id.title_interact);
        title.setTypeface(((HomeActivity)getActivity()).fontThin);
        title.setText(Strings.interactLabel);

        Button moreAppsBtn = (Button) view.findViewById(R.id.interact_screen_moreAppsButtons);
        moreAppsBtn.setText(Strings.moreHypnosisAppsLabel);
        moreAppsBtn.setTypeface(activity.fontLight);
        moreAppsBtn.setOnClickListener(v -> openMoreApps(v));
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        // "*" is also the default when the key is missing, and it skips the list check; otherwise
        // AppHelper.isAppListed tests the stored list. A true result hides the more-apps button,
        // so the button shows only when a non-"*" list is stored and isAppListed rejects it.
        String showReviewList = preferences.getString(PrefKeys.more_show_review_url_in, "*");
        Log.d("IAP1", "Bundle IDs: " + showReviewList);
        boolean showReviewUrl = showReviewList.equals("*") ? true : AppHelper.isAppListed(showReviewList);
        if(showReviewUrl)
            moreAppsBtn.setVisibility(View.GONE);

        // These setup calls must run before the visibility checks below, which read the row fields
        // they assign.
        setupSocialButtons(view);
        setupFollowUs(view);
        setupInstructions(view);
        setupTerms(view);

        TextView interactHeaderTextView;
        interactHeaderTextView = (TextView) view.findViewById(R.id.interact_section1);
        interactHeaderTextView.setTypeface(activity.fontMedium);
        interactHeaderTextView.setText(Strings.justForYouLabel);

        interactHeaderTextView = (TextView) view.findViewById(R.id.interact_section2);
        interactHeaderTextView.setTypeface(activity.fontMedium);
        interactHeaderTextView.setText(Strings.wantToHearFromYouLabel);

        interactHeaderTextView = (TextView) view.findViewById(R.id.interact_section3);
        interactHeaderTextView.setTypeface(activity.fontMedium);
        interactHeaderTextView.setText(Strings.shareWithFriendsLabel);

        TextView instructionsTextView = (TextView) view.findViewById(R.id.interact_screen_instructionsTextView);
        instructionsTextView.setTypeface(activity.fontMedium);
        instructionsTextView.setText(Strings.instructionsForUseLabel);

        TextView shareByEmailTitle = (TextView) view.findViewById(R.id.interact_email_title);
        shareByEmailTitle.setTypeface(activity.fontMedium);
        shareByEmailTitle.setText(Strings.shareViaEmailLabel);

        TextView shareOnFacebookTitle = (TextView) view.findViewById(R.id.interact_facebook_title);
        shareOnFacebookTitle.setTypeface(activity.fontMedium);
        shareOnFacebookTitle.setText(Strings.shareOnFacebookLabel);

        TextView shareOnWhatsappTitle = (TextView) view.findViewById(R.id.interact_whatsapp_title);
        shareOnWhatsappTitle.setTypeface(activity.fontMedium);
        shareOnWhatsappTitle.setText(Strings.shareOnWhatsAppLabel);

        TextView shareOnTwitterTitle = (TextView) view.findViewById(R.id.interact_twitter_title);
        shareOnTwitterTitle.setTypeface(activity.fontMedium);
        shareOnTwitterTitle.setText(Strings.shareOnTwitterLabel);

        TextView likeOnFacebook = (TextView) view.findViewById(R.id.interact_likeUs_facebookTitle);
        likeOnFacebook.setTypeface(activity.fontMedium);
        likeOnFacebook.setText(Strings.likeUsOnFacebookLabel);

        TextView followOnTwitter= (TextView) view.findViewById(R.id.interact_screen_followTwitter_textView);
        followOnTwitter.setTypeface(activity.fontMedium);
        followOnTwitter.setText(Strings.followUsOnTwitterLabel);

        TextView faqLabel = (TextView) view.findViewById(R.id.interact_screen_feedbackTextView);
        faqLabel.setTypeface(activity.fontMedium);
        faqLabel.setText(Strings.supportFaqLabel);

        TextView termsTitleTextView = (TextView) view.findViewById(R.id.interact_terms_title);
        termsTitleTextView.setText(Strings.termsLabel);

        setupUnlockAndShare(view);

        // One editor collects badge updates for all slots. Each apply commits what has been queued
        // so far.
        SharedPreferences.Editor editor = preferences.edit();

        // The instructions row stays visible unless the preference explicitly stores false.
        boolean showLink = preferences.getBoolean(PrefKeys.instructionLinkKey, true);
        if (!showLink) {
            instructionsLayout.setVisibility(View.GONE);
        }

        // Dynamic links are configured through preferences, slots 1..9
        final int MAX_DYNAMIC_ITEMS = 10;
        // The arrays are one larger than the highest slot so slot numbers index them directly.
        dynamicLayouts = new RelativeLayout[MAX_DYNAMIC_ITEMS];
        dynamicUrls = new String[MAX_DYNAMIC_ITEMS];
        badgeImages = new ImageView[MAX_DYNAMIC_ITEMS];
        for (int i = 1; i <= 9; i++) {
            final String dynamicLinkId = "interact_screen_dynamic" + i + "_RelativeLayout";
            // Row, text and badge views are looked up by resource name at runtime. The layout must
            // therefore define the numbered interact_screen_dynamic ids for every slot from 1 to
            // 9.
            dynamicLayouts[i] = (RelativeLayout) view.findViewById(getResources().getIdentifier(dynamicLinkId, "id", Strings.packageName));
            String appIdsKey = "interactlink" + i + "_appids";
            String appIds = preferences.getString(appIdsKey, "");

            // A row whose list fails this test keeps the visibility set in the layout and gets no
            // click listener.
            if(appIds.equals("*") || AppHelper.isAppListed(appIds)) {
                String dynamicTextViewId = "interact_screen_dynamic" + i + "TextView";
                TextView dynamic1TextView = view.findViewById(getResources().getIdentifier(dynamicTextViewId, "id", Strings.packageName));
                dynamic1TextView.setTypeface(activity.fontMedium);
                dynamic1TextView.setText(preferences.getString("interactlink" + i + "_text", ""));
                dynamicUrls[i] = preferences.getString("interactlink" + i + "_url", "");
                dynamicLayouts[i].setVisibility(View.VISIBLE);
                // The tag carries the slot number to onDynamicItemClick.
                dynamicLayouts[i].setTag(i);

                // A newer badge version re-evaluates whether the badge is shown
                int localVersion = preferences.getInt("local" + i + "_badgeversion", 0);
                int externalVersion = preferences.getInt("interactlink" + i + "_badgeversion", 0);
                // Worked example: with local version 0 and stored external version 2, this build
                // raises local to 1 and resets showBadge from the _showbadge flag. The next build
                // raises it to 2 and resets it again, and after that nothing changes until the
                // external version grows. Local rises by one per build, so a jump of several
                // versions takes that many screen builds to catch up.
                if (externalVersion > 0 && localVersion < externalVersion) {
                    editor.putInt("local" + i + "_badgeversion", localVersion+1);

                    boolean showBadge = preferences.getBoolean("interactlink" + i + "_showbadge", false);
                    if (showBadge) {
                        editor.putInt("showBadge" + i, 1);
                    }
                    else {
                        editor.putInt("showBadge" + i, 0);
                    }
                    editor.apply();
                }

                // apply has already updated the in-memory preferences, so a showBadge value queued
                // just above is read here.
                int badgeExists = preferences.getInt("showBadge" + i, 0);
                if (badgeExists == 1) {
                    String badgeId = "interact_screen_dynamic" + i + "Badge";
                    // Only visible badges are stored, which is why onDynamicItemClick checks for
                    // null before hiding one.
                    badgeImages[i] = (ImageView) dynamicLayouts[i].findViewById(getResources().getIdentifier(badgeId, "id", Strings.packageName));
                    badgeImages[i].setVisibility(View.VISIBLE);
                }

                dynamicLayouts[i].setOnClickListener(v -> onDynamicItemClick(v));
            }
        }

        // Each sharing group is hidden unless the fragment is attached, that service's app is
        // installed and its enable preference is true. The enable flags default to false, so with
        // nothing stored these rows are hidden.
        if (getActivity() == null ||
                !AppHelper.isPackageInstalled(getActivity(), "com.facebook.katana") || !preferences.getBoolean(PrefKeys.enableFbKey, false)) {
            facebookLayout.setVisibility(View.GONE);
            likeUsLayout.setVisibility(View.GONE);
        }
        if (getActivity() == null ||
                !AppHelper.isPackageInstalled(getActivity(), "com.twitter.android") || !preferences.getBoolean(PrefKeys.enableTwitterKey, false)) {
            twitterLayout.setVisibility(View.GONE);
            followUsLayout.setVisibility(View.GONE);
        }

        if (getActivity() == null ||
                !AppHelper.isPackageInstalled(getActivity(), "com.whatsapp") || !preferences.getBoolean(PrefKeys.enableWhatsAppKey, false)) {
            whatsappLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Reads the purchase flag, session count and star threshold from the activity's private
     * preferences. It then sets the unlock button's look and both header button listeners.
     */
    public void setupUnlockAndShare(View v) {
        HomeActivity activity = (HomeActivity) getActivity();
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        boolean purchased = preferences.getBoolean(PrefKeys.purchasedProKey, false);
        ImageButton unlockBtn = v.findViewById(R.id.unlockImageButton);

        // When not purchased, the button keeps its image and visibility from the layout and acts
        // as unlock. When purchased, it shows the star only once sessions reach a positive
        // threshold: with threshold 5 it appears from the fifth session on, and threshold 0 keeps
        // it hidden.
        if(purchased) {
            int starThrehold = preferences.getInt(PrefKeys.sharingStarAfterKey, 0);
            int sessionCount = preferences.getInt(PrefKeys.SessionCount, 0);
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
