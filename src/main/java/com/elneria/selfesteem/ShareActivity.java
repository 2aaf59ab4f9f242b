/*
 * Shows a share popup whose buttons log an analytics event and then share the app through social
 * apps, send it by e-mail, or open the app's page on a social network. The share buttons that
 * appear are decided once in onCreate using two tests per network: the app must be installed, and
 * its flag in the shared "HomeActivity" preferences must be true. The e-mail button is always
 * shown. The close button finishes the popup with a slide-down transition.
 */
package com.elneria.selfesteem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.List;

import app.util.AppHelper;

public class ShareActivity extends Activity {

    /**
     * Read only in onCreate, to decide which buttons are visible.
     */
    SharedPreferences prefs;
    private void onCrossClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_cross_btn_click");
        finish();
        // The popup slides down while the screen beneath uses the no_change animation.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
    private void onFacebookShareClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_facebook_share_click");
        AppHelper.shareToFacebook(ShareActivity.this);
    }
    private void onFacebookLikeClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_facebook_like_click");
        openFacebookPage();
    }
    private void onTwitterShareClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_twitter_share_click");
        AppHelper.shareToTwitter(ShareActivity.this);
    }
    private void onWhatsappClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_whatsapp_click");
        AppHelper.shareToWhatsApp(ShareActivity.this);
    }
    private void onEmailClick(View v) {
        AppHelper.logAnalyticsEvent(this,"share_email_share_click");
        sendEmail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void openFacebookPage(){
        Strings.logWarning("facebook like button click");
        Intent iFacebookAppProfile = new Intent(Intent.ACTION_VIEW);
        iFacebookAppProfile.setData(Uri.parse("fb://page/100000000000000"));
        // MATCH_DEFAULT_ONLY keeps only activities that accept a plain ACTION_VIEW launch, which
        // are the ones startActivity could pick.
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(iFacebookAppProfile, PackageManager.MATCH_DEFAULT_ONLY);
        // Fall back to the web page when no app handles the fb:// link
        if (resolveInfoList.size() == 0) {
            iFacebookAppProfile.setData(Uri.parse("https://www.facebook.com/examplepage"));
        }
        // Any failure to start the page, including the web fallback, ends in a short error toast.
        try {
            startActivity(iFacebookAppProfile);
        } catch (Exception ex) {
            Toast.makeText(ShareActivity.this, Strings.genericErrorMessage   , Toast.LENGTH_SHORT).show();
        }
    }
    public void sendEmail(){
        Strings.logWarning("sharing email");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
        emailIntent.setType("message/rfc822");
        String emailText = Strings.shareMessageHtml;
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Strings.shareAppSubject);
        // The HTML share text is converted to styled text, so the receiving app gets formatting
        // rather than raw tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
        try {
            // The chooser asks the user to pick an app each time. If nothing can be started, the
            // catch shows a toast.
            startActivity(Intent.createChooser(emailIntent, Strings.shareViaEmailTitle));
        }catch (ActivityNotFoundException ex) {
            Toast.makeText(ShareActivity.this, Strings.genericErrorMessage   , Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_share);

        // This is the same file App.getPrefs reads, so flags written through it elsewhere are seen
        // here.
        prefs = getSharedPreferences("HomeActivity", MODE_PRIVATE);

        AppHelper.styleStatusBar(this);
        ImageButton closeButton = findViewById(R.id.popup_crossButton);
        closeButton.setOnClickListener(v -> onCrossClick(v));

        Button btnB = (Button)findViewById(R.id.shareScreen_facebook);
        btnB.setOnClickListener(v -> onFacebookShareClick(v));
        btnB.setText(Strings.shareOnFacebookMenuLabel);

        ImageButton fbLikeButton = findViewById(R.id.popup_fb_like);
        fbLikeButton.setOnClickListener(v -> onFacebookLikeClick(v));

        Button btnC = (Button)findViewById(R.id.shareScreen_twitter);
        btnC.setOnClickListener(v -> onTwitterShareClick(v));
        btnC.setText(Strings.shareOnTwitterMenuLabel);

        Button btnD = (Button)findViewById(R.id.shareScreen_whatsapp);
        btnD.setText(Strings.shareOnWhatsAppMenuLabel);
        btnD.setOnClickListener(v -> onWhatsappClick(v));

        Button btnE = (Button)findViewById(R.id.shareScreen_emailApp);
        btnE.setOnClickListener(v -> onEmailClick(v));
        btnE.setText(Strings.shareViaEmailMenuLabel);


        // The like button is an image, so it gets no font.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");
        btnB.setTypeface(typeface);
        btnC.setTypeface(typeface);
        btnE.setTypeface(typeface);
        btnD.setTypeface(typeface);



        // A button is kept only if both tests pass: a missing package, or a flag that is false or
        // absent (default false), hides it. For example, if the package is installed but
        // enableFbKey was never written, both the share button and the like button are hidden.
        if(!AppHelper.isPackageInstalled(ShareActivity.this, "com.facebook.katana") || !prefs.getBoolean(PrefKeys.enableFbKey, false)){
            btnB.setVisibility(View.GONE);
            fbLikeButton.setVisibility(View.GONE);
        }
        if(!AppHelper.isPackageInstalled(ShareActivity.this, "com.twitter.android") || !prefs.getBoolean(PrefKeys.enableTwitterKey, false)){
            btnC.setVisibility(View.GONE);
        }
        if (!AppHelper.isPackageInstalled(ShareActivity.this, "com.whatsapp") || !prefs.getBoolean(PrefKeys.enableWhatsAppKey, false)) {
            btnD.setVisibility(View.GONE);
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
