/*
 * Main tabbed screen of the app: it seeds SharedPreferences with defaults, keeps four tab
 * fragments stacked in one container, and shows exactly one of them at a time. onCreate writes
 * preference defaults, registers one receiver for three purchase broadcasts, adds the fragments,
 * starts an asynchronous remote config fetch and, after five seconds, shows tab badges and, for
 * non-pro users, the startup billing check. Purchase state lives only in the purchasedProKey
 * preference; the broadcast receiver, onActivityResult and performRestoreActions all set it and
 * then call refreshFragments, which needs every tab fragment to already have a view. The player
 * service is bound in onStart, handed to the listen fragment on connection, and told to leave or
 * enter foreground mode in onResume and onPause.
 */
package com.elneria.selfesteem;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppHelper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FragmentActivity
{
    /**
     * Tab buttons looked up in onCreate. shopTab is assigned only when show_shop was true at
     * creation and stays null otherwise, while instructionsTab is always assigned.
     */
    ImageView        listenTab;
    ImageView        settingsTab;
    ImageView        instructionsTab;
    ImageView        interactTab;
    ImageView        moreTab;
    ImageView        shopTab;
    /**
     * Filled once from bundled font assets by loadTypefaces during onCreate.
     */
    Typeface fontLight;
    Typeface fontMedium;
    Typeface fontRoman;
    Typeface fontLightCondensed;
    Typeface fontBold;
    Typeface fontThin;
    /**
     * Created fresh in every onCreate. The listen, instructions, interact and more fragments live
     * together in frameLayout; settingsFragment is a dialog shown on demand and never takes part
     * in tab switching.
     */
    public ListenFragment        listenFragment;
    public SettingsDialogFragment settingsFragment;
    private InstructionsFragment instructionsFragment;
    private InteractFragment     interactFragment;
    private MoreFragment         moreFragment;
    /**
     * Both stay null until showMoreBadge or showShopBadge builds them, which is why the hide
     * methods check for null first.
     */
    ImageView   moreBadge;
    ImageView   shopBadge;
    /**
     * Null until serviceConnection receives the binder, so callers of getPlayer check for null.
     */
    private ServicePlayer   player;
    /**
     * Activity-private preferences shared by every method here. All writes go through this one
     * editor, so pending puts from different steps are committed together by whichever apply runs
     * next.
     */
    SharedPreferences        prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Assigned in fetchRemoteConfig and read in onRemoteConfigFetched once the fetch completes.
     */
    private FirebaseRemoteConfig remoteConfig;
    BroadcastReceiver        iapReceiver;
    /**
     * Created lazily on the first showStartupPopup call and then reused.
     */
    BillingManager           startupPopup;
    /**
     * Separates the restore result from the PrefKeys.iapRequestCode purchase result in
     * onActivityResult.
     */
    private final int        purchaseRequestCode = 123;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The preferences and editor must exist first, since almost every later step reads or
        // writes them.
        prefs = getPreferences(Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        setContentView(R.layout.layout_activity_home);
        FirebaseAnalytics.getInstance(this);
        AppHelper.styleStatusBar(this);
        logSignatureHashes();
        loadTypefaces();
        // Each setting is read with its default and written straight back, so after the first run
        // the file holds explicit values: instructions on, awaken on, the pureEmbraceTitle
        // background sound and the hypnotic booster off.
        boolean instructionsOn = prefs.getBoolean(PrefKeys.Instructions_On, true);
        Strings.logWarning("instructions On == " + instructionsOn);
        prefsEditor.putBoolean(PrefKeys.Instructions_On, instructionsOn);
        boolean awakenAtEnd = prefs.getBoolean(PrefKeys.Awaken_on, true);
        Strings.logWarning("awaken end == " + awakenAtEnd);
        prefsEditor.putBoolean(PrefKeys.Awaken_on, awakenAtEnd);
        String selectedAudio = prefs.getString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle);
        Strings.logWarning("background sound == " + selectedAudio);
        prefsEditor.putString(PrefKeys.Background_MUSIC, selectedAudio);
        boolean hypnoticAudio = prefs.getBoolean(PrefKeys.Hypnotic_Booster, false);
        Strings.logWarning("hypnotic enabled == " + hypnoticAudio);
        prefsEditor.putBoolean(PrefKeys.Hypnotic_Booster, hypnoticAudio);

        // Perform for new installation
        if (prefs.getInt("justInstalled", -1) == -1)
        {
            // A -1 result means the key was never written, so this runs once per install. It seeds
            // the share-heart threshold at 4 and the share-strip interval at 2.
            prefsEditor.putInt("justInstalled", 1);
            prefsEditor.putInt(PrefKeys.sharingStarAfterKey, 4);
            prefsEditor.putInt(PrefKeys.sharingStripEveryKey, 2);

            if (Strings.defaultSelection == 0)
            {
                // This later put on the same key replaces the Awaken_on value queued a few lines
                // above, because both are still pending in the same editor when apply runs.
                prefsEditor.putBoolean(PrefKeys.Awaken_on, false);
            }
        }

        // Local defaults, written once, used until the remote config has been fetched
        if (!prefs.getBoolean("b4firebaseconfig1", false))
        {
            // The guard key makes this block run once. These values hold until
            // onRemoteConfigFetched overwrites them; show_shop starts true only when languageCode
            // is exactly "EN".
            prefsEditor.putBoolean("b4firebaseconfig1", true);
            prefsEditor.putBoolean(PrefKeys.instructionLinkKey, true);
            prefsEditor.putBoolean(PrefKeys.inapp_review_enable, true);
            prefsEditor.putBoolean(PrefKeys.shareSwitchShowKey, false);
            prefsEditor.putBoolean(PrefKeys.coloredIconsKey, true);
            prefsEditor.putBoolean(PrefKeys.unlockShowOnStartupKey, true);
            prefsEditor.putBoolean(PrefKeys.showIceCreamNewBadgeKey, true);
            prefsEditor.putBoolean(PrefKeys.showIceCreamSaleBadgeKey, false);
            prefsEditor.putBoolean(PrefKeys.shopUrlOverrideKey, false);
            prefsEditor.putBoolean(PrefKeys.showGraphicsNewBadgeKey, false);
            prefsEditor.putBoolean(PrefKeys.discountPopupEnableKey, false);
            prefsEditor.putBoolean(PrefKeys.shareStripEnabledKey, true);
            prefsEditor.putBoolean(PrefKeys.show_shop, Strings.languageCode.equals("EN"));

            for (int i = 1; i <= 9; i++)
            {
                // Covers link rows 1 to 9, the same nine rows that onRemoteConfigFetched reads
                // from the interact_row keys.
                prefsEditor.putBoolean("interactlink" + i + "_showbadge", false);
            }
        }
        // Commits every put queued since onCreate began. Reads made before this point, including
        // the guard checks above, saw only the values stored before this launch.
        prefsEditor.apply();

        // One receiver instance handles all three purchase actions and branches on the intent
        // action.
        iapReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Once pro is stored, every broadcast is ignored, so repeated success messages
                // cannot show the toast or log the purchase event twice.
                boolean iapStatus = prefs.getBoolean(PrefKeys.purchasedProKey, false);
                Log.d("IAP1", "IAP Status: " + iapStatus);
                if (iapStatus)
                {
                    return;
                }
                // Same steps as the purchase branch of onActivityResult, minus the
                // product-specific analytics event.
                if ("b_purchase_iap_success".equals(intent.getAction()))
                {
                    Log.d("IAP1", "b_purchase_iap_success received");
                    prefsEditor.putBoolean(PrefKeys.purchasedProKey, true);
                    prefsEditor.apply();
                    Toast.makeText(HomeActivity.this, Strings.advancedFeaturesAvailableMessage, Toast.LENGTH_SHORT).show();

                    if (!(prefs.getBoolean(PrefKeys.Apply_instructions, false)))
                    {
                        // The audio-off setting is applied only while Apply_instructions is false.
                        listenFragment.applyAudioOffSetting();
                    }
                    // refreshFragments calls requireNonNull on each fragment view, so this branch
                    // depends on all four tab fragments having created their views.
                    refreshFragments();
                    Strings.logWarning("iap_success");
                    AppHelper.logAnalyticsEvent(HomeActivity.this, "iap_purchased");
                }
                else if ("b_restore_iap".equals(intent.getAction()))
                {
                    Log.d("IAP1", "b_restore_iap received");
                    // Because of the early return above, a restore broadcast only reaches this
                    // point for a non-pro user and then runs the full restore path.
                    AppHelper.logAnalyticsEvent(HomeActivity.this, "iap_restored");
                    if (!prefs.getBoolean(PrefKeys.purchasedProKey, false))
                    {
                        performRestoreActions();
                    }
                }
                else if ("b_no_restore_iap".equals(intent.getAction()))
                {
                    Log.d("IAP1", "b_no_restore_iap received");
                    // The flag is read and then cleared whatever its value, so the not-purchased
                    // toast shows at most once per time the flag is set to true.
                    boolean showRestoreToast = prefs.getBoolean("showRestoreToast", false);
                    prefsEditor.putBoolean("showRestoreToast", false);
                    prefsEditor.apply();

                    if (showRestoreToast)
                    {
                        Toast.makeText(HomeActivity.this, Strings.notPurchasedMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Registered once per action, so each of the three broadcasts reaches the same onReceive.
        registerAppReceiver(iapReceiver, new IntentFilter("b_restore_iap"));
        registerAppReceiver(iapReceiver, new IntentFilter("b_no_restore_iap"));
        registerAppReceiver(iapReceiver, new IntentFilter("b_purchase_iap_success"));

        // Initialize fragments
        listenFragment = new ListenFragment();
        // The settings dialog is created here with the other fragments but is never added to
        // frameLayout.
        settingsFragment = new SettingsDialogFragment();
        instructionsFragment = new InstructionsFragment();
        interactFragment = new InteractFragment();
        moreFragment = new MoreFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Tabs restored after a recreation are dropped, since fresh ones are added below.
        for (Fragment restored : getSupportFragmentManager().getFragments())
        {
            // Only fragments placed in the tab container are removed, and the removals and adds
            // below go in one transaction, so the old and new fragments are never in the container
            // at the same time.
            if (restored.getId() == R.id.frameLayout)
            {
                fragmentTransaction.remove(restored);
            }
        }
        // All four stay added for the activity's life and are only hidden or shown, so each keeps
        // its view and state across tab switches. Listen is left visible as the starting tab.
        fragmentTransaction.add(R.id.frameLayout, listenFragment);
        fragmentTransaction.add(R.id.frameLayout, instructionsFragment);
        fragmentTransaction.add(R.id.frameLayout, interactFragment);
        fragmentTransaction.add(R.id.frameLayout, moreFragment);

        fragmentTransaction.hide(instructionsFragment);
        fragmentTransaction.hide(interactFragment);
        fragmentTransaction.hide(moreFragment);
        fragmentTransaction.commit();

        // The fetch is asynchronous, so this launch builds its tabs from the stored values; new
        // remote values such as show_shop only change the tab layout on a later onCreate.
        fetchRemoteConfig();

        Handler handler = new Handler();
        // Five seconds later the badges read whatever flags are stored by then, which includes
        // remote values if the fetch has finished, and the tab views they position against have
        // been laid out.
        handler.postDelayed(() -> showTabBadges(), 5000);

        if (!prefs.getBoolean(PrefKeys.purchasedProKey, false))
        {
            // The startup billing check is scheduled only for users without the pro flag.
            handler.postDelayed(this::showStartupPopup, 5000);
        }

        // Setup buttons
        listenTab = (ImageView) findViewById(R.id.ListenTabButton);
        listenTab.setOnClickListener((v) -> onListenTabClick(v));

        settingsTab = (ImageView) findViewById(R.id.SettingTabLayout);
        settingsTab.setOnClickListener((v) -> onSettingsTabClick(v));


        // The shop and instructions buttons share one slot: with show_shop on, the shop button is
        // made visible and the instructions button is removed from the layout.
        if (prefs.getBoolean(PrefKeys.show_shop, false))
        {
            shopTab = (ImageView) findViewById(R.id.ShopTabLayout);
            instructionsTab = (ImageView) findViewById(R.id.InstructionsTabLayout);
            shopTab.setVisibility(View.VISIBLE);
            instructionsTab.setVisibility(View.GONE);
            shopTab.setOnClickListener((v) -> onShopTabClick(v));
        }
        else
        {
            instructionsTab = (ImageView) findViewById(R.id.InstructionsTabLayout);
            instructionsTab.setOnClickListener((v) -> onInstructionsTabClick(v));
        }

        interactTab = (ImageView) findViewById(R.id.InteractTabLayout);
        interactTab.setOnClickListener((v) -> onInteractTabClick(v));

        moreTab = (ImageView) findViewById(R.id.MoreTabLayout);
        moreTab.setOnClickListener((v) -> onMoreTabClick(v));

        resetTabIcons();

        // One-time migration of the stored delay. 60 s becomes 300 s with the five-minutes label;
        // 3600 s or more becomes -1 with the hours label and a picker value of whole hours, so
        // 7200 gives 2. Other values are left as they are.
        if (prefs.getInt("resetDelayEnding", -1) == -1)
        {
            prefsEditor.putInt("resetDelayEnding", 1);
            int resetDelayInSeconds = prefs.getInt(PrefKeys.Background_Delay, 0);
            if (resetDelayInSeconds == 60)
            {
                prefsEditor.putInt(PrefKeys.Background_Delay, 300);
                prefsEditor.putString(PrefKeys.Background_Delay_Name, Strings.fiveMinutesLabel);
            }
            else if (resetDelayInSeconds >= 3600)
            {
                prefsEditor.putInt(PrefKeys.Background_Delay, -1);
                prefsEditor.putString(PrefKeys.Background_Delay_Name, Strings.hoursLabel);
                prefsEditor.putInt(PrefKeys.Background_Delay_picker, resetDelayInSeconds / 3600);
            }
            prefsEditor.apply();
        }

        // For selectedIndex 1 and a non-pro user whose induction is set to the B file, the
        // induction is switched to the A file and the tension-release title.
        if (Strings.selectedIndex == 1 && !(prefs.getBoolean(PrefKeys.purchasedProKey, false)) && prefs.getString(PrefKeys.induction_val, "").equals(PrefKeys.inductionBAudioFile))
        {
            Log.d("IAP1", "Fixed Induction Sound");
            prefsEditor.putString(PrefKeys.Induction_MUSIC, Strings.tensionReleaseTitle);
            prefsEditor.putString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile);
            prefsEditor.apply();
        }

        // Goes through the normal listen tab handler, so the first screen gets the same icon
        // reset, fragment switch and share-strip handling as a tap.
        listenTab.performClick();
        AppHelper.logAnalyticsEvent(this, "screen_opened_listen");
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it; older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hides the badge without collapsing its space and clears both sale and new flags, so the next
     * showTabBadges run does not rebuild it.
     */
    private void hideMoreBadge()
    {
        if (moreBadge != null && moreBadge.getVisibility() == View.VISIBLE)
        {
            moreBadge.setVisibility(View.INVISIBLE);
            prefsEditor.putBoolean(PrefKeys.showIceCreamSaleBadgeKey, false);
            prefsEditor.putBoolean(PrefKeys.showIceCreamNewBadgeKey, false);
            prefsEditor.apply();
        }
    }

    /**
     * Same as hideMoreBadge for the shop badge, clearing only the graphics new-badge flag.
     */
    private void hideShopBadge()
    {
        if (shopBadge != null && shopBadge.getVisibility() == View.VISIBLE)
        {
            shopBadge.setVisibility(View.INVISIBLE);
            prefsEditor.putBoolean(PrefKeys.showGraphicsNewBadgeKey, false);
            prefsEditor.apply();
        }
    }

    private void loadTypefaces()
    {
        fontLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Lt.otf");
        fontMedium = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Md.otf");
        fontBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Bd.otf");
        fontRoman = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Roman.otf");
        fontLightCondensed = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-LtCn.otf");
        fontThin = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Th.otf");
    }

    /**
     * Run once, five seconds after onCreate. Each badge method checks its own preference flags and
     * may add nothing.
     */
    private void showTabBadges()
    {
        showMoreBadge();
        showShopBadge();
    }

    /**
     * Back is handled on key release and sent to onBackPressed, which moves the app to the home
     * screen instead of finishing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Binding each time the activity starts; BIND_AUTO_CREATE creates the service if it is not
     * running. The matching unbind is in onDestroy, not onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.w("+++", "" + this.getLocalClassName());
        bindService(new Intent(this, ServicePlayer.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Strings.logWarning("on stop activity");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    }

    /**
     * Cancels the notification whose id is awakenAfterEndingValue before tearing down.
     * super.onDestroy runs before unbindService, and an exception from any of these steps is
     * printed, not rethrown.
     */
    @Override
    protected void onDestroy()
    {
        Strings.logWarning("activity destroy");
        try
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PrefKeys.awakenAfterEndingValue);
            super.onDestroy();
            unbindService(serviceConnection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Volume keys are only logged. Returning false reports every key as unhandled, so it continues
     * through normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                Strings.logWarning("user increased volume");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Strings.logWarning("user decreased volume");
                break;
            default:
                break;
        }
        return false;
    }

    ////////// Buttons handling ///////////////////////////////////////////////////////////////////
    private void onListenTabClick(View v)
    {
        // Every content tab follows the same order: reset all icons, switch the fragment, then
        // mark its own icon as selected.
        AppHelper.logAnalyticsEvent(this, "screen_opened_listen");
        AppHelper.logAnalyticsEvent(this, "tab_click_listen");
        resetTabIcons();
        showFragment(listenFragment);
        listenTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_listen_selected));
        // The share strip is only animated when it exists and is currently visible.
        if (listenFragment.shareStripLayout != null && listenFragment.shareStripLayout.getVisibility() == View.VISIBLE)
        {
            listenFragment.animateShareStrip(false, 0);
        }
    }

    private void enableSettingsTab()
    {
        settingsTab.setEnabled(true);
    }

    /**
     * Does not reset icons or switch fragments; the settings dialog opens over whichever tab is
     * showing.
     */
    private void onSettingsTabClick(View v)
    {
        AppHelper.logAnalyticsEvent(this, "screen_opened_settings");
        AppHelper.logAnalyticsEvent(this, "tab_click_settings");
        // Tab stays disabled for 3 seconds so the dialog cannot be opened twice
        if (settingsTab.isEnabled())
        {
            // The re-enable is posted on a new Handler and runs 3000 ms later even if the dialog
            // has already closed.
            settingsTab.setEnabled(false);
            new Handler().postDelayed(() -> enableSettingsTab(), 3000);
            settingsFragment.show(getSupportFragmentManager(), "settingsbase");
        }
    }

    private void onInstructionsTabClick(View v)
    {
        AppHelper.logAnalyticsEvent(this, "screen_opened_instructions");
        AppHelper.logAnalyticsEvent(this, "tab_click_instructions");
        resetTabIcons();
        showFragment(instructionsFragment);
        instructionsTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_instructions_selected));
        // Also hides the shop badge and clears its flag when it is showing.
        hideShopBadge();
    }

    private void onShopTabClick(View v)
    {
        AppHelper.logAnalyticsEvent(this, "screen_opened_shop");
        AppHelper.logAnalyticsEvent(this, "tab_click_shop");
        // The shop opens as its own activity, so the tab icons and the visible fragment stay
        // unchanged.
        openShopActivity();
    }

    private void onInteractTabClick(View v)
    {
        AppHelper.logAnalyticsEvent(this, "screen_opened_interact");
        AppHelper.logAnalyticsEvent(this, "tab_click_interact");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Detach and attach in one transaction tear down and rebuild the interact fragment's view,
        // so its content is recreated from the current preferences on each tap.
        fragmentTransaction.detach(interactFragment);
        fragmentTransaction.attach(interactFragment);
        fragmentTransaction.commit();
        resetTabIcons();
        showFragment(interactFragment);
        interactTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_interact_selected));
    }

    private void onMoreTabClick(View v)
    {
        AppHelper.logAnalyticsEvent(this, "screen_opened_more");
        AppHelper.logAnalyticsEvent(this, "tab_click_more");
        resetTabIcons();
        showFragment(moreFragment);
        moreTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_more_selected));
        // Opening the more tab counts as seeing its badge, so the badge is hidden and its flags
        // cleared.
        hideMoreBadge();
    }

    ////////// Custom Methods /////////////////////////////////////////////////////////////////////
    public ServicePlayer getPlayer()
    {
        return player;
    }

    /**
     * The message/rfc822 type narrows the chooser to mail handlers, and the HTML share text is
     * converted to styled text first. If no activity can take the intent, a generic error toast is
     * shown.
     */
    public void shareByEmail()
    {
        Strings.logWarning("sharing email");
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, Strings.shareAppSubject);
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Strings.shareMessageHtml));

        try
        {
            startActivity(Intent.createChooser(email, Strings.shareViaEmailTitle));
        }
        catch (ActivityNotFoundException exception)
        {
            Toast.makeText(HomeActivity.this, Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs whether or not the fetch succeeded. The remote config object then serves the last
     * activated values, or the XML defaults set in fetchRemoteConfig, so these preferences are
     * overwritten either way.
     */
    private void onRemoteConfigFetched(Task<Boolean> task)
    {
        String message;
        if (task.isSuccessful())
        {
            message = "Config params updated: " + task.getResult();
        }
        else
        {
            message = "Fetch failed";
        }
        Log.d("Config1", message);

        //Data Retrieval
        prefsEditor.putBoolean(PrefKeys.instructionLinkKey, remoteConfig.getBoolean("instructionlink_show"));
        // Remote numbers come back as long and are cast to int before storing.
        prefsEditor.putInt(PrefKeys.ask_inapp_review_after, (int) remoteConfig.getLong("ask_inapp_review_after"));
        prefsEditor.putBoolean(PrefKeys.inapp_review_enable, remoteConfig.getBoolean("inapp_review_enable"));
        prefsEditor.putBoolean(PrefKeys.coloredIconsKey, remoteConfig.getBoolean("sharestrip_showcoloredicons"));
        prefsEditor.putInt(PrefKeys.sharingStripEveryKey, (int) remoteConfig.getLong("sharestrip_showevery"));
        prefsEditor.putBoolean(PrefKeys.shareSwitchShowKey, remoteConfig.getBoolean("showshareswitch"));
        prefsEditor.putInt(PrefKeys.sharingStarAfterKey, (int) remoteConfig.getLong("shareheart_showafter"));
        prefsEditor.putBoolean(PrefKeys.unlockShowOnStartupKey, remoteConfig.getBoolean("unlock_showonstartup"));
        prefsEditor.putBoolean(PrefKeys.ratingPopupEnableKey, remoteConfig.getBoolean("rating_popup_enable"));
        prefsEditor.putString(PrefKeys.ratingPopupShowOnKey, remoteConfig.getString("rating_popup_show_on"));
        prefsEditor.putBoolean(PrefKeys.enableFbKey, remoteConfig.getBoolean("enable_fb"));
        prefsEditor.putBoolean(PrefKeys.enableTwitterKey, remoteConfig.getBoolean("enable_twitter"));
        prefsEditor.putBoolean(PrefKeys.enableWhatsAppKey, remoteConfig.getBoolean("enable_whatsapp"));
        prefsEditor.putBoolean(PrefKeys.show_shop, remoteConfig.getBoolean("show_shop"));
        prefsEditor.putString(PrefKeys.more_show_review_url_in, remoteConfig.getString("more_show_review_url_in"));

        // Badge flags are taken from the server only when its version is higher than the stored
        // one. For example, stored 3 and server 4 copies the flags and stores 4; a later fetch
        // still at 4 leaves the flags alone, so a badge the user has dismissed stays hidden.
        int newMoreVersionFromServer = (int) remoteConfig.getLong("more_version");
        prefsEditor.putInt(PrefKeys.moreversion, newMoreVersionFromServer);
        int moreVersionSavedLocally = prefs.getInt(PrefKeys.lastMoreVersionKey, 0);
        if (newMoreVersionFromServer > moreVersionSavedLocally)
        {
            prefsEditor.putInt(PrefKeys.lastMoreVersionKey, newMoreVersionFromServer);
            prefsEditor.putBoolean(PrefKeys.showIceCreamNewBadgeKey, remoteConfig.getBoolean("more_shownewbadge"));
            prefsEditor.putBoolean(PrefKeys.showIceCreamSaleBadgeKey, remoteConfig.getBoolean("more_showsalebadge"));
            // If this app appears in the server's exclusion list, both more-tab badges are forced
            // off even when the server enabled them.
            if (AppHelper.isAppListed(remoteConfig.getString("more_excludebadges")))
            {
                prefsEditor.putBoolean(PrefKeys.showIceCreamNewBadgeKey, false);
                prefsEditor.putBoolean(PrefKeys.showIceCreamSaleBadgeKey, false);
            }
        }
        prefsEditor.putString(PrefKeys.discountShowOnKey, remoteConfig.getString("discount_show_on"));
        // The discount popup is forced off for excluded apps and otherwise follows
        // discount_enable.
        if (AppHelper.isAppListed(remoteConfig.getString("discount_exclude_ids")))
        {
            prefsEditor.putBoolean(PrefKeys.discountPopupEnableKey, false);
        }
        else
        {
            prefsEditor.putBoolean(PrefKeys.discountPopupEnableKey, remoteConfig.getBoolean("discount_enable"));
        }

        // While the share switch is hidden the user cannot turn the strip off, so it is forced on.
        if (!remoteConfig.getBoolean("showshareswitch"))
        {
            prefsEditor.putBoolean(PrefKeys.shareStripEnabledKey, true);
        }

        // Each interact row is a JSON object with appids, showbadge, badgeversion, text and url. A
        // malformed or missing field stops the loop and skips the shop settings, while rows
        // already read stay queued and are committed by the apply below.
        try
        {
            for (int i = 1; i <= 9; i++)
            {
                String rowData = remoteConfig.getString("interact_row" + i);
                JSONObject json = new JSONObject(rowData);
                prefsEditor.putString("interactlink" + i + "_appids", json.getString("appids"));
                prefsEditor.putBoolean("interactlink" + i + "_showbadge", json.getBoolean("showbadge"));
                prefsEditor.putInt("interactlink" + i + "_badgeversion", json.getInt("badgeversion"));
                prefsEditor.putString("interactlink" + i + "_text", json.getString("text"));
                prefsEditor.putString("interactlink" + i + "_url", json.getString("url"));
            }

            // Shop settings are looked up under a key built from Strings.generalCategory.
            JSONObject shopData = new JSONObject(remoteConfig.getString("shop_settings_" + Strings.generalCategory));
            prefsEditor.putBoolean(PrefKeys.shopUrlOverrideKey, shopData.getBoolean("use_defaulturl"));
            int newShopBadgeVersionFromServer = shopData.getInt("badgeversion");
            int currentShopBadgeVersionSavedLocally = prefs.getInt(PrefKeys.lastShopVersionKey, 0);

            // Same version gate as the more badge: the server's showbadge is copied only when its
            // badgeversion beats the stored one, and an excluded app gets the badge forced off.
            if (newShopBadgeVersionFromServer > currentShopBadgeVersionSavedLocally)
            {
                prefsEditor.putInt(PrefKeys.lastShopVersionKey, newShopBadgeVersionFromServer);
                prefsEditor.putBoolean(PrefKeys.showGraphicsNewBadgeKey, shopData.getBoolean("showbadge"));

                if (AppHelper.isAppListed(remoteConfig.getString("shop_excludebadges")))
                {
                    prefsEditor.putBoolean(PrefKeys.showGraphicsNewBadgeKey, false);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // One apply commits every value queued by this callback, including any rows read before a
        // parse failure.
        prefsEditor.apply();
    }

    /**
     * Fetches are throttled to one a minute, so a fetch within 60 s of the last one uses cached
     * values. The completion listener is tied to this activity, so the callback runs on it.
     */
    void fetchRemoteConfig()
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60)
                        .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(this, task -> onRemoteConfigFetched(task));
    }

    /**
     * Hides all four tab fragments and shows only the target, in one transaction. A detached
     * target is added back to frameLayout first. Committing with state loss allowed means a switch
     * after the state has been saved does not throw.
     */
    private void showFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.hide(listenFragment);
        fragmentTransaction.hide(instructionsFragment);
        fragmentTransaction.hide(interactFragment);
        fragmentTransaction.hide(moreFragment);

        fragment.setMenuVisibility(true);

        if (fragment.isDetached())
        {
            fragmentTransaction.add(R.id.frameLayout, fragment);
        }

        fragmentTransaction.show(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds a new badge view and container each time it runs. Example: a tab at left 400 and 200
     * px wide with a 60 px badge gives a left margin of 400 + 100 − 30 = 470, centring the badge
     * over the tab.
     */
    private void showMoreBadge()
    {
        if (prefs.getBoolean(PrefKeys.showIceCreamSaleBadgeKey, false) || prefs.getBoolean(PrefKeys.showIceCreamNewBadgeKey, false))
        {
            int badgeHeight = getResources().getDimensionPixelSize(R.dimen.badgeHeight);
            int badgeWidth = getResources().getDimensionPixelSize(R.dimen.badgeWidth);

            ImageView tab = (ImageView) findViewById(R.id.MoreTabLayout);
            RelativeLayout badgeContainer = new RelativeLayout(this);

            Log.d("Test: Tab Height ", tab.getHeight() + "");
            Log.d("Test: Badge Height ", badgeHeight + "");

            moreBadge = new ImageView(this);
            // When both flags are set, the sale badge wins over the new badge.
            if (prefs.getBoolean(PrefKeys.showIceCreamSaleBadgeKey, false))
            {
                moreBadge.setImageResource(R.drawable.badge_sale);
            }
            else
            {
                moreBadge.setImageResource(R.drawable.badge_new);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);

            // Centre the badge horizontally over the tab
            params.leftMargin = tab.getLeft() + tab.getWidth() / 2 - params.width / 2;

            // With bottom gravity, a 120 px tab and a 40 px badge give 100 px of bottom padding,
            // so the badge spans 100 to 140 px above the container bottom and its centre sits on
            // the tab's top edge when the tab reaches the bottom.
            badgeContainer.setPadding(0, 0, 0, tab.getHeight() - badgeHeight / 2);
            badgeContainer.setGravity(Gravity.BOTTOM);
            badgeContainer.addView(moreBadge, params);

            // The badge starts at a tenth of its size and grows to full size over 100 ms, both
            // axes together.
            moreBadge.setScaleX(0.1f);
            moreBadge.setScaleY(0.1f);

            addContentView(badgeContainer, new WindowManager.LayoutParams(0, 0));

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(moreBadge, "scaleX", 1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(moreBadge, "scaleY", 1f);
            scaleXAnimator.setDuration(100);
            scaleYAnimator.setDuration(100);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.play(scaleXAnimator).with(scaleYAnimator);
            scaleDown.start();
        }
    }

    /**
     * Does nothing when the shop tab is not enabled in preferences; otherwise it builds the badge
     * the same way as showMoreBadge but with the new image only.
     */
    private void showShopBadge()
    {
        if (!prefs.getBoolean(PrefKeys.show_shop, false))
        {
            return;
        }
        if (prefs.getBoolean(PrefKeys.showGraphicsNewBadgeKey, false))
        {
            int badgeHeight = getResources().getDimensionPixelSize(R.dimen.badgeHeight);
            int badgeWidth = getResources().getDimensionPixelSize(R.dimen.badgeWidth);

            ImageView tab = (ImageView) findViewById(R.id.ShopTabLayout);
            RelativeLayout badgeContainer = new RelativeLayout(this);

            Log.d("Test: Tab Height ", tab.getHeight() + "");
            Log.d("Test: Badge Height ", badgeHeight + "");

            shopBadge = new ImageView(this);
            shopBadge.setImageResource(R.drawable.badge_new);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
            params.leftMargin = tab.getLeft() + tab.getWidth() / 2 - params.width / 2;
            badgeContainer.setPadding(0, 0, 0, tab.getHeight() - badgeHeight / 2);
            badgeContainer.setGravity(Gravity.BOTTOM);
            badgeContainer.addView(shopBadge, params);

            shopBadge.setScaleX(0.1f);
            shopBadge.setScaleY(0.1f);
            addContentView(badgeContainer, new WindowManager.LayoutParams(0, 0));

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(shopBadge, "scaleX", 1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(shopBadge, "scaleY", 1f);
            scaleXAnimator.setDuration(100);
            scaleYAnimator.setDuration(100);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.play(scaleXAnimator).with(scaleYAnimator);
            scaleDown.start();
        }
    }

    /**
     * Purchase result: the INAPP_PURCHASE_DATA extra is parsed as JSON, and pro is granted only
     * when productId matches the regular or the deal product, ignoring case. Malformed JSON is
     * printed and nothing is granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("IAP1", "onActivityResult(): Request Code: " + requestCode + " | Result Code: " + resultCode);

        if (requestCode == PrefKeys.iapRequestCode)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try
                {
                    JSONObject json = new JSONObject(purchaseData);
                    String productId = json.getString("productId");
                    if (productId.equalsIgnoreCase(Strings.iapProductId) || productId.equalsIgnoreCase(Strings.dealProductId))
                    {
                        prefsEditor.putBoolean(PrefKeys.purchasedProKey, true);
                        prefsEditor.apply();
                        Toast.makeText(HomeActivity.this, Strings.advancedFeaturesAvailableMessage, Toast.LENGTH_SHORT).show();

                        if (!(prefs.getBoolean(PrefKeys.Apply_instructions, false)))
                        {
                            listenFragment.applyAudioOffSetting();
                        }

                        refreshFragments();
                        Strings.logWarning("iap_success");
                        AppHelper.logAnalyticsEvent(HomeActivity.this, "iap_purchased");
                        // A second event records which of the two products was bought.
                        AppHelper.logAnalyticsEvent(HomeActivity.this, productId.equalsIgnoreCase(Strings.iapProductId) ? "iap_regular_purchased" : "iap_discount_purchased");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == purchaseRequestCode)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                performRestoreActions();
            }
        }
    }

    /**
     * Asks each tab fragment to rebuild its unlock and share controls for the new purchase state.
     * requireNonNull throws if any of the four has no view yet; the settings dialog is refreshed
     * only when it and its inner fragment exist.
     */
    public void refreshFragments()
    {
        listenFragment.setupUnlockButton(Objects.requireNonNull(listenFragment.getView()));
        moreFragment.setupButtons(Objects.requireNonNull(moreFragment.getView()));
        interactFragment.setupUnlockAndShare(Objects.requireNonNull(interactFragment.getView()));
        instructionsFragment.setupUnlockAndShareButtons(Objects.requireNonNull(instructionsFragment.getView()));
        if (settingsFragment != null && settingsFragment.settingsFragment != null)
        {
            settingsFragment.settingsFragment.userPurchased2();
        }
        listenFragment.updateAudioUi();
    }

    /**
     * Puts every tab back to its unselected icon before the caller marks one. show_shop is read
     * now, so if it has become true since onCreate, shopTab is still null and the resulting
     * exception is caught and printed.
     */
    private void resetTabIcons()
    {
        try
        {
            listenTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_listen_unselected));
            settingsTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_settings_unselected));
            interactTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_interact_unselected));
            moreTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_more_unselected));
            if (prefs.getBoolean(PrefKeys.show_shop, false))
            {
                shopTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_shop_unselected));
            }
            else
            {
                instructionsTab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tab_instructions_unselected));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of this package. Any failure, such as a
     * missing algorithm, is ignored.
     */
    private void logSignatureHashes()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Strings.logWarning(new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT)));
            }
        }
        catch (Exception e)
        {
            //Nothing to do here.
        }
    }

    /**
     * Stores the newest intent so that later getIntent calls return it.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * While the activity is in front, the player is told to stop its foreground notification. The
     * player is null until the service first connects.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Strings.logWarning("activity resume..app coming to front");
        if (getPlayer() != null)
        {
            getPlayer().stopForegroundNotification();
        }
    }

    /**
     * When the activity goes to the background, the player is asked to start foreground mode.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Strings.logWarning("pausing activity.. app going in background");
        if (getPlayer() != null)
        {
            getPlayer().startForegroundSafely();
        }
    }

    /**
     * Does not call the superclass, so the activity is never finished by Back; a home-screen
     * intent is started instead.
     */
    @Override
    public void onBackPressed()
    {
        // Sends the app to the background instead of closing it
        Strings.logWarning("Send app to background via Back button");
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * On connection it keeps the service, initialises the listen fragment's audio, registers that
     * fragment as the player's audio target, and drops the foreground notification because the
     * activity is visible. Disconnection leaves player unchanged.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServicePlayer.LocalBinder playerBinder = (ServicePlayer.LocalBinder) iBinder;
            player = playerBinder.getService();
            listenFragment.initAudio();
            getPlayer().setAudioPlayer(listenFragment);
            getPlayer().stopForegroundNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        }
    };

    /**
     * Tries the page in the installed app's own scheme first; if no activity can handle that URI,
     * it switches to the web page. A failure to start either is printed.
     */
    public void openFacebookPage()
    {
        Strings.logWarning("facebook like button click");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = "fb://page/100000000000000";
        intent.setData(Uri.parse(url));
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;
        if (!isIntentSafe)
        {
            url = "https://www.facebook.com/examplepage";
            intent.setData(Uri.parse(url));
        }
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only one BillingManager is kept per activity; later calls reuse it.
     */
    public void showStartupPopup()
    {
        if (startupPopup == null)
        {
            startupPopup = new BillingManager(this);
        }
        startupPopup.restoreIAP();
    }

    /**
     * Shares the purchase-success steps: store pro, apply the audio-off setting when
     * Apply_instructions is false, refresh the fragments and show the advanced-features toast. It
     * logs no analytics event of its own.
     */
    public void performRestoreActions()
    {
        Log.d("IAP1", "performRestoreActions()");
        prefsEditor.putBoolean(PrefKeys.purchasedProKey, true);
        prefsEditor.apply();

        if (!(prefs.getBoolean(PrefKeys.Apply_instructions, false)))
        {
            listenFragment.applyAudioOffSetting();
        }

        refreshFragments();
        Toast.makeText(this, Strings.advancedFeaturesAvailableMessage, Toast.LENGTH_SHORT).show();
        Log.d("IAP1", "Restoring done");
    }

    /**
     * A failure to open the support page shows the generic error toast.
     */
    public void openWebsite()
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(Strings.supportUrl));

        try
        {
            startActivity(browserIntent);
        }
        catch (Exception e)
        {
            Toast.makeText(this, Strings.genericErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The review and share screens open with a slide-up animation while this screen stays still.
     */
    public void openReviewActivity()
    {
        Intent intent = new Intent(this, RateActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        AppHelper.logAnalyticsEvent(this, "screen_opened_review_poup");
    }

    public void openShareActivity()
    {
        Intent intent = new Intent(this, ShareActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        AppHelper.logAnalyticsEvent(this, "screen_opened_share_popup");
    }

    /**
     * The shop badge is cleared before leaving, so it is gone when the user returns.
     */
    public void openShopActivity()
    {
        hideShopBadge();
        Intent intent = new Intent(this, ShopActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    /**
     * Decides between the deal and regular unlock screens. The deal needs the discount flag, a
     * non-null id list and a positive session count that appears in the comma-separated list. With
     * "3,7" and session 7 it matches; "3, 7" throws on " 7", and the error stops the scan.
     */
    public void showUnlockActivity()
    {
        String dealIds = prefs.getString(PrefKeys.discountShowOnKey, null);
        int serverDealId = prefs.getInt(PrefKeys.SessionCount, 0);
        int localDealId = prefs.getInt("dealLastShownAt", 0);

        boolean showDealTab = false;
        if (prefs.getBoolean(PrefKeys.discountPopupEnableKey, false) && dealIds != null && serverDealId > 0)
        {
            String[] dealIdStrings = dealIds.split(",");
            try
            {
                for (String id : dealIdStrings)
                {
                    if (Integer.parseInt(id) == serverDealId)
                    {
                        showDealTab = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // A deal is shown only once per deal id
        if (localDealId != 0 && localDealId == serverDealId)
        {
            // Example: if dealLastShownAt is already 7 and the session count is 7, the regular
            // screen is shown instead.
            showDealTab = false;
        }

        if (showDealTab)
        {
            AppHelper.logAnalyticsEvent(this, "screen_opened_deal_unlock_popup");
            // The static flag is set before the unlock activity starts, which is how that activity
            // learns which version to show; the shown deal id is stored so it is not offered
            // again.
            UnlockActivity.isDiscount = true;
            prefsEditor.putInt("dealLastShownAt", serverDealId);
            prefsEditor.apply();
        }
        else
        {
            AppHelper.logAnalyticsEvent(this, "screen_opened_unlock_popup");
            UnlockActivity.isDiscount = false;
        }

        Intent intent = new Intent(this, UnlockActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }
}
