/*
 * Runs a two-step rating prompt in which the user's answer to "do you enjoy the app" decides the
 * next screen. A "no" answer is recorded in preferences, an apology is shown and the screen closes
 * by itself after three seconds. A "yes" answer fades in a second prompt with rate-now and later
 * buttons. Rate-now marks rating as done, opens the store listing and closes after two seconds,
 * while later closes at once. Each click logs an analytics event through AppHelper before it acts.
 */
package com.elneria.selfesteem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppHelper;

public class RateActivity extends Activity{
    TextView enjoyText;
    TextView sorryText;
    TextView rateText;
    Button yesButton;
    Button noButton;
    Button sureButton;
    Button laterButton;

    private void onEnjoyYesClick(View v) {
        AppHelper.logAnalyticsEvent(this,"rate_enjoy_app_yes_btn_click");
        // Condition 2 replaces the enjoy question with the rating prompt, and the activity stays
        // open until one of the rating buttons is chosen.
        showAnswer(2);
    }

    private void onEnjoyNoClick(View v) {
        SharedPreferences.Editor editor = App.getPrefs().edit();
        // The "no" answer is kept under enjoyapp_no; apply() updates memory at once and writes
        // to disk in the background.
        editor.putBoolean(PrefKeys.enjoyapp_no, true);
        editor.apply();
        AppHelper.logAnalyticsEvent(this,"rate_enjoy_app_no_btn_click");
        showAnswer(1);
    }

    private void onRateNowClick(View v) {
        SharedPreferences.Editor editor = App.getPrefs().edit();
        editor.putBoolean("ratingdone", true);
        editor.apply();
        AppHelper.logAnalyticsEvent(this,"rate_playstore_now_btn_click");

        String packageName = Strings.packageName;
        try {
            // The market: scheme needs a store app. When no activity handles it, startActivity
            // throws ActivityNotFoundException and the same listing is opened as a web page
            // instead.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(myIntent);
        } catch (ActivityNotFoundException anfe) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(myIntent);
        }
        // The finish is posted two seconds ahead, so it runs after the store activity has already
        // been started.
        finishAfterDelay(2000);
    }

    private void onRateLaterClick(View v) {
        AppHelper.logAnalyticsEvent(this,"rate_playstore_later_btn_click");
        // A zero delay still posts the finish to the message queue, so it runs only after this
        // click handler returns.
        finishAfterDelay(0);
    }

    void finishAfterDelay(int delay){
        // The Handler binds to the calling thread's looper. Every caller here runs on the UI
        // thread, so finish() and the transition run there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // The closing screen fades out while the screen beneath uses the no_change
                // animation.
                overridePendingTransition(R.anim.no_change, android.R.anim.fade_out);
            }
        }, delay   );
    }

    /**
     * Condition 1 shows the apology and schedules a close after 3000 ms, and condition 2 shows the
     * rating prompt. Any other value only hides the question and its buttons, leaving an empty
     * screen open.
     */
    public void showAnswer(int condition) {
        enjoyText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        // A single fade from fully transparent to opaque over 500 ms, shared by every view started
        // below.
        Animation animation1 = new AlphaAnimation(0.0f,  1.0f);
        animation1.setDuration(500);
        if (condition == 1) {
            sorryText.startAnimation(animation1);
            sorryText.setVisibility(View.VISIBLE);
            finishAfterDelay(3000);
        } else if (condition == 2) {
            rateText.startAnimation(animation1);
            sureButton.startAnimation(animation1);
            laterButton.startAnimation(animation1);

            rateText.setVisibility(View.VISIBLE);
            sureButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_rate);
        AppHelper.styleStatusBar(this);

        // The font is loaded from assets on each create, and the same typeface is applied to all
        // seven views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");

        enjoyText = findViewById(R.id.rate_txt_enjoy);
        sorryText = findViewById(R.id.rate_txt_sorry);
        rateText = findViewById(R.id.rate_txt_rate);
        yesButton = findViewById(R.id.rate_btn_enjoy_yes);
        noButton = findViewById(R.id.rate_btn_enjoy_no);
        sureButton = findViewById(R.id.rate_btn_sure);
        laterButton = findViewById(R.id.rate_btn_later);

        enjoyText.setTypeface(typeface);
        sorryText.setTypeface(typeface);
        rateText.setTypeface(typeface);
        yesButton.setTypeface(typeface);
        noButton.setTypeface(typeface);
        sureButton.setTypeface(typeface);
        laterButton.setTypeface(typeface);


        // All text comes from Strings rather than from layout resources. Only the apology is
        // parsed as HTML, so markup inside it is rendered.
        enjoyText.setText(Strings.enjoyingAppPrompt);
        sorryText.setText(Html.fromHtml(Strings.sorryRatingMessage));
        rateText.setText(Strings.ratingPromptTitle);
        yesButton.setText(Strings.yesLabel);
        noButton.setText(Strings.noLabel);
        sureButton.setText(Strings.sureLabel);
        laterButton.setText(Strings.maybeLaterLabel);


        // Listeners are attached last, after every view and its text are in place.
        yesButton.setOnClickListener(v -> onEnjoyYesClick(v));
        noButton.setOnClickListener(v -> onEnjoyNoClick(v));
        sureButton.setOnClickListener(v -> onRateNowClick(v));
        laterButton.setOnClickListener(v -> onRateLaterClick(v));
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
