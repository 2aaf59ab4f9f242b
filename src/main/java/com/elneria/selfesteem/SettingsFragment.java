/*
 * Builds the settings screen as a fixed eight-row list whose values are read from and written to
 * the activity's private preferences. Rows 0, 3 and 7 are switches. Rows 1, 2, 4, 5 and 6 show a
 * value and open a side menu, where the choice is made. Switch taps go through onToggleChanged,
 * which checks the purchase flag, headset state and session progress before saving, or else sets
 * the switch back to its stored state. The confirmation dialog reports back through onPositive,
 * and a purchase made from the booster row is finished by userPurchased2. The close button's tag
 * records whether it closes the screen or steps back out of the side menu.
 */
package com.elneria.selfesteem;

import CustomComponents.MySwitch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppHelper;

import java.util.Objects;

public class SettingsFragment extends Fragment implements ChoiceDialogFragment.OnChoiceListener{
    /**
     * Activity-private preferences from getPreferences(MODE_PRIVATE), assigned in onCreateView and
     * reloadData; the adapter reads every row value from here or from getPreferences directly,
     * which is the same file.
     */
    private SharedPreferences prefs;
    /**
     * Shared editor; every write path calls apply on it, so nothing is persisted until then.
     */
    private SharedPreferences.Editor prefsEditor;
    private SettingsAdapter adapter;
    private ListView listView;
    private CustomComponents.SideMenu sideMenu;
    TextView  titleView;
    ImageButton closeButton;
    /**
     * Set true when an unpaid user taps the booster switch and false when they tap the
     * instructions switch; userPurchased2 reads it to switch the booster on after a purchase.
     */
    public boolean boosterUnlockPending = false;
    /**
     * Header text for the side menu, set by the last tapped row and shown by resetMenuHeader.
     */
    String title;


    /**
     * Called by ChoiceDialogFragment on confirm, with the code the dialog was built with. The row
     * 0 switch was already set back to its stored value, so flipping the stored Instructions_On
     * (default true) here is what actually changes it.
     */
    @Override
    public void onPositive(boolean val, int positiveValue) {
        HomeActivity activity = (HomeActivity) getActivity();
        ListenFragment listenFragment = activity.listenFragment;

        if (positiveValue == PrefKeys.shareStripValue) {
            prefsEditor.putBoolean(PrefKeys.Instructions_On, !prefs.getBoolean(PrefKeys.Instructions_On, true));
        } else if (positiveValue == PrefKeys.shareSwitchValue) {
            prefsEditor.putBoolean(PrefKeys.Awaken_on, !prefs.getBoolean(PrefKeys.Awaken_on, true));
            prefsEditor.putInt(PrefKeys.Voice_loop,1);
            listenFragment.loopCountLoaded = false;
        }

        // apply updates the in-memory preferences at once, so initAudio and the redrawn rows read
        // the new values.
        prefsEditor.apply();
        listenFragment.initAudio();
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing to undo on cancel: the switch has already been reset to its stored state.
     */
    @Override
    public void onNegative(boolean val, int negativeValue) {

    }

    /**
     * Supplies the eight settings rows; getItem and getItemId are not used for row content, which
     * is chosen only by position.
     */
    private class SettingsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Positions 0 to 7; the header and footer views added in onCreateView sit outside this
            // count.
            return 8;
        }

        @Override
        public Object getItem(int arg0) {

            return null;
        }

        @Override
        public long getItemId(int arg0) {

            return 0;
        }

        @Override
        public View getView(int position, View currentView, ViewGroup arg2) {

            // Rows are recycled, so every child's visibility, text and listener is reset below
            // before the position branches set them for this row.
            if (currentView == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentView = inflater.inflate(R.layout.layout_settings_list_item, null);
            }
            // A row collapsed for position 1 or 7 is shown again at full height.
            currentView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            currentView.setVisibility(View.VISIBLE);

            // Title
            RelativeLayout cellLayout = (RelativeLayout) currentView.findViewById(R.id.settings_screen_item_cell_relativeLayout);
            // Cleared so a recycled row does not keep another position's click action; only rows
            // 1, 2, 4, 5 and 6 set one again.
            cellLayout.setOnClickListener(null);

            TextView primaryTextView = (TextView) currentView.findViewById(R.id.settings_screen_item_primaryTextView);
            HomeActivity activity = (HomeActivity) SettingsFragment.this.getActivity();
            primaryTextView.setTypeface(activity.fontMedium);

            TextView detailTextView = (TextView) currentView.findViewById(R.id.settings_screen_item_detail_textView);
            detailTextView.setVisibility(View.GONE);
            detailTextView.setTypeface(activity.fontRoman);

            TextView readMoreButton = (TextView) currentView.findViewById(R.id.settings_screen_item_more_Button);
            readMoreButton.setPaintFlags(readMoreButton.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
            readMoreButton.setVisibility(View.GONE);
            readMoreButton.setOnClickListener(null);

            readMoreButton.setText(Strings.learnMoreLabel.replace("&nbsp;", " "));

            TextView valueTextView = (TextView) currentView.findViewById(R.id.settings_screen_item_value_textView);
            valueTextView.setVisibility(View.INVISIBLE);
            valueTextView.setTypeface(activity.fontMedium);

            ImageView arrowImgView = (ImageView) currentView.findViewById(R.id.settings_screen_item_arrow_imageView);
            arrowImgView.setVisibility(View.INVISIBLE);

            MySwitch toggleSwitch = (MySwitch) currentView.findViewById(R.id.settings_screen_item_toggleSwtich);
            toggleSwitch.setSwitchTypeface(activity.fontMedium);
            toggleSwitch.setVisibility(View.VISIBLE);
            toggleSwitch.setTextOn(Strings.offLabel.toUpperCase());
            toggleSwitch.setTextOff(Strings.onLabel.toUpperCase());

            if ((position == 0)) {

                primaryTextView.setText(Strings.audioInstructionsLabel);

                // Row 0 shows the stored Instructions_On, defaulting to on when the key is absent.
                toggleSwitch.setChecked(prefs.getBoolean(PrefKeys.Instructions_On, true));

            }

            if ((position == 3)) {
                primaryTextView.setText(Strings.hypnoticBoosterLabel);

                // Row 3 shows the stored Hypnotic_Booster, defaulting to on here.
                toggleSwitch.setChecked(prefs.getBoolean(PrefKeys.Hypnotic_Booster, true));
                detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(Strings.hypnoticBoosterDescription);

                readMoreButton.setVisibility(View.VISIBLE);
                readMoreButton.setOnClickListener(v -> {

                    // When show_shop is not true, the link opens the instructions tab. Otherwise
                    // it opens boosterRedirectUrl in a viewer, and a failure to start one, such as
                    // no activity to handle the intent, is caught and printed.
                    if (prefs.getBoolean(PrefKeys.show_shop, false)!=true){

                        AppHelper.logAnalyticsEvent(activity, "settings_instructions_read_more_click");

                        HomeActivity activity1 = (HomeActivity) getActivity();
                        activity1.instructionsTab.performClick();
                    }else{

                        AppHelper.logAnalyticsEvent(activity, "settings_shop_read_more_click");

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Strings.boosterRedirectUrl));
                        try {
                            startActivity(browserIntent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });



            }

            if ((position == 4)) {
                primaryTextView.setText(Strings.awakenAtEndLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueTextView.setVisibility(View.VISIBLE);
                valueTextView.setText(prefs.getBoolean(PrefKeys.Awaken_on, true) ? Strings.onLabel.toUpperCase() : Strings.offLabel.toUpperCase());
                // The tag lets refreshAwakenText find this TextView later with findViewWithTag,
                // whether it searches this row or the whole list.
                valueTextView.setTag("TAG_TEXT_AWAKEN");
                refreshAwakenText(currentView);
                arrowImgView.setVisibility(View.VISIBLE);

                cellLayout.setOnClickListener(v -> {

                    AppHelper.logAnalyticsEvent(activity, "settings_awaken_menu_click");

                    // Each row passes its own code to setMenuContent: 10 background, 11 delay
                    // ending, 12 induction, 13 play count and 14 awaken. onCreateView passes -1.
                    sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 14, SettingsFragment.this);
                    title = Strings.awakenAtEndLabel;
                    showSubMenu();
                });
            }


            if ((position == 1)) {

                primaryTextView.setText(Strings.inductionLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                valueTextView.setVisibility(View.VISIBLE);
                // The stored induction name, or tensionReleaseTitle when unset, is shown in upper
                // case.
                valueTextView.setText(getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Induction_MUSIC, Strings.tensionReleaseTitle));
                valueTextView.setText(valueTextView.getText().toString().toUpperCase());
                arrowImgView.setVisibility(View.VISIBLE);
                cellLayout.setOnClickListener(v -> {

                    AppHelper.logAnalyticsEvent(activity, "settings_instructions_menu_click");

                    sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 12, SettingsFragment.this);
                    title = Strings.inductionLabel;
                    showSubMenu();
                });


                // A ListView row cannot be dropped from a fixed count, so when
                // Strings.selectedIndex is 0 this row is shrunk to 1 px and made GONE instead. The
                // reset at the top of getView undoes this when the view is reused for another
                // position.
                if (Strings.selectedIndex == 0) {

                    currentView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
                    currentView.setVisibility(View.GONE);
                }

            }

            if ((position == 2)) {

                primaryTextView.setText(Strings.backgroundLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                // The tag must be set before the refresh call, because refreshBackgroundText finds
                // the TextView by this tag and leaves it untouched when the lookup returns null.
                valueTextView.setTag("TAG_TEXT_BACKGROUND");
                refreshBackgroundText(currentView);
                arrowImgView.setVisibility(View.VISIBLE);
                cellLayout.setOnClickListener(v -> {

                    AppHelper.logAnalyticsEvent(activity, "settings_bg_music_menu_click");

                    sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 10, SettingsFragment.this);
                    title = Strings.backgroundLabel;
                    showSubMenu();
                });
            }

            if ((position == 5)) {

                primaryTextView.setText(Strings.delayEndingLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                // The value text comes only from refreshDelayEndingText, which looks the TextView
                // up by this tag.
                valueTextView.setTag("TAG_TEXT_DELAY_ENDING");
                refreshDelayEndingText(currentView);
                arrowImgView.setVisibility(View.VISIBLE);
                cellLayout.setOnClickListener(v -> {

                    AppHelper.logAnalyticsEvent(activity, "settings_delay_ending_menu_click");

                    sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 11, SettingsFragment.this);
                    title = Strings.delayEndingLabel;
                    showSubMenu();

                });
            }
            
            if ((position == 6)) {

                primaryTextView.setText(Strings.playCountLabel);
                toggleSwitch.setVisibility(View.INVISIBLE);
                // The play count text is filled by refreshPlayCountText through this tag.
                valueTextView.setTag("TAG_TEXT_PLAY_COUNT");
                refreshPlayCountText(currentView);
                arrowImgView.setVisibility(View.VISIBLE);
                cellLayout.setOnClickListener(v -> {

                    AppHelper.logAnalyticsEvent(activity, "settings_play_count_menu_click");

                    sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, 13, SettingsFragment.this);
                    title = Strings.playCountLabel;
                    showSubMenu();

                });
            }

            // Row 7 is the sharing prompt switch, defaulting to on.
            if (position == 7) {
                Log.d("CVB_LOG:","Position 7");
                primaryTextView.setText(Strings.sharingPromptLabel);
                toggleSwitch.setChecked(prefs.getBoolean(PrefKeys.shareStripEnabledKey, true));
                detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(Strings.sharingPromptDescription);

                // When shareSwitchShowKey is absent or false, the row is hidden by the same 1 px
                // and GONE method as row 1.
                if(prefs.getBoolean(PrefKeys.shareSwitchShowKey,false) != true){
                    currentView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
                    currentView.setVisibility(View.GONE);
                }
            }

            // The plain checked listener is cleared, and taps go through the change-attempt
            // listener instead. Its lambda captures this call's position, so a recycled switch
            // reports the row it is showing now.
            toggleSwitch.setOnCheckedChangeListener(null);
            toggleSwitch.setOnChangeAttemptListener(b -> onToggleChanged(position, activity, toggleSwitch, b));

            return currentView;
        }

        /**
         * Searches the given view for the tagged TextView. getView passes the row and
         * onSideMenuContentClick passes the whole list; with no match, nothing is changed.
         */
        public void refreshAwakenText(View currentView) {
            TextView valueTextView = (TextView) currentView.findViewWithTag("TAG_TEXT_AWAKEN");
            if (valueTextView != null) {
                valueTextView.setText(prefs.getBoolean(PrefKeys.Awaken_on, true) ? Strings.onLabel.toUpperCase() : Strings.offLabel.toUpperCase());
                valueTextView.setVisibility(View.VISIBLE);
            }
        }

        public void refreshBackgroundText(View currentView) {
            TextView valueTextView = (TextView) currentView.findViewWithTag("TAG_TEXT_BACKGROUND");
            if (valueTextView != null) {
                valueTextView.setVisibility(View.VISIBLE);

                // Shows the stored background music name, or pureEmbraceTitle when unset, in upper
                // case.
                valueTextView.setText(getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle));
                valueTextView.setText(valueTextView.getText().toString().toUpperCase());

            }
        }

        /**
         * When the stored delay name equals the hours label, the shown text comes from the picked
         * hours. Otherwise the stored name is shown as it is. Both fall back to the none
         * label.
         */
        public void refreshDelayEndingText(View currentView) {
            TextView valueTextView = (TextView) currentView.findViewWithTag("TAG_TEXT_DELAY_ENDING");
            if (valueTextView != null) {
                valueTextView.setVisibility(View.VISIBLE);

                String delayText;
                if (getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Background_Delay_Name, Strings.noneLabel).equals(Strings.hoursLabel)) {
                    // The stored picker index, 0 when absent, is turned into a label by
                    // AppHelper.getLabelForIndex.
                    delayText = AppHelper.getLabelForIndex(prefs.getInt(PrefKeys.Background_Delay_picker,0));
                } else {
                    delayText = getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Background_Delay_Name, Strings.noneLabel);
                }

                valueTextView.setText(delayText);
                valueTextView.setText(valueTextView.getText().toString().toUpperCase());
            }
        }
        /**
         * Maps the stored Voice_loop count, 1 when absent, to display text. For example, -1 gives
         * loopLabel, 2 gives twoValue, and 5 gives "5", each then put in upper case.
         */
        public void refreshPlayCountText(View currentView) {
            TextView valueTextView = (TextView) currentView.findViewWithTag("TAG_TEXT_PLAY_COUNT");
            if (valueTextView != null) {
                valueTextView.setVisibility(View.VISIBLE);

                String delayText;
                int index  = getActivity().getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.Voice_loop,1);

                if(index == -1){

                    delayText = Strings.loopLabel;

                }else{
                    switch(index){
                        case 1:
                            delayText = Strings.oneValue;
                            break;
                        case 2:
                            delayText = Strings.twoValue;
                            break;
                        case 3:
                            delayText = Strings.threeValue;
                            break;
                        default:
                            delayText = String.valueOf(index);
                    }
                }
                valueTextView.setText(delayText.toUpperCase());
            }
        }

        public void showSubMenu() {


            // Handler() is bound to the calling thread's Looper, here the UI thread. The header
            // change and menu opening run 300 ms after the row tap.
            new Handler().postDelayed(this::resetMenuHeader, 300);

        }

        /**
         * Tag 2 marks the close button as a back button, so onCloseClick closes the side menu
         * instead of dismissing the screen.
         */
        private void resetMenuHeader() {

            titleView.setText(title);
            closeButton.setImageResource(R.drawable.back);
            closeButton.setTag(2); //IndexBack
            sideMenu.toggle();

        }

        /**
         * b is the checked state the user is trying to set. Rows 0 and 3 are gated by
         * purchasedProKey, while row 7 is saved directly.
         */
        private void onToggleChanged(int position, HomeActivity activity, MySwitch view, boolean b) {

            Log.d("CVB_LOG:", "ChangeAttempted");
            Strings.logWarning(" checked change " + b);

            HomeActivity activity1 = (HomeActivity) getActivity();
            // Returns without saving when the fragment is no longer attached to an activity.
            if (activity1 == null) {
                return;
            }

            ListenFragment listenFragment = activity1.listenFragment;

            boolean purchased = prefs.getBoolean(PrefKeys.purchasedProKey, false);

            if (position == 0) {
                if (purchased == true) {

                    if (listenFragment.hasProgressed()) {

                        // The tag "100" keeps a second dialog from opening while one is showing.
                        if(SettingsFragment.this.getParentFragmentManager() != null && SettingsFragment.this.getParentFragmentManager().findFragmentByTag("100") == null){

                            ChoiceDialogFragment dialog = new ChoiceDialogFragment(SettingsFragment.this, Strings.audioInstructionsChangeMessage,
                                    PrefKeys.shareStripValue, false);
                            dialog.show(SettingsFragment.this.getParentFragmentManager(), "100");

                            // The switch is put back to the stored value (default true) 400 ms
                            // later. The stored value only changes if the user confirms and
                            // onPositive flips it.
                            setSwitchCheckedDelayed(view, PrefKeys.Instructions_On, true);

                        }

                    } else {

                        // Before playback has progressed, the new state is saved and the audio
                        // reinitialised without asking.
                        prefsEditor.putBoolean(PrefKeys.Instructions_On,  b);

                        prefsEditor.apply();
                        listenFragment.initAudio();

                    }

                } else {

                    AppHelper.logAnalyticsEvent(activity, "settings_inst_opened_unlock_popup");

                    // Unpaid users cannot change row 0: the switch is reset, any pending booster
                    // unlock is cancelled, and the unlock screen is shown.
                    setSwitchCheckedDelayed(view, PrefKeys.Instructions_On, true);
                    boosterUnlockPending = false;
                    showUnlockPopup();
                }

            } else if (position == 3) { //Booster
                if (purchased == true) {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    Log.d("CVB_LOG:","Headphone:"+ AppHelper.isHeadsetConnected(audioManager));
                    // Only turning the booster on needs a headset, and Strings.resultCode equal to
                    // 1 skips the check. When it fails, an alert is shown and the switch returns
                    // to the stored value, default false.
                    if (!AppHelper.isHeadsetConnected(audioManager) && b && Strings.resultCode != 1) {

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setTitle(Strings.headphonesRequiredTitle);
                        builder1.setMessage(Strings.headphonesRequiredMessage);
                        builder1.setPositiveButton(Strings.okLabel, null);
                        builder1.show();
                        setSwitchCheckedDelayed(view, PrefKeys.Hypnotic_Booster, false);
                    } else {

                        prefsEditor.putBoolean(PrefKeys.Hypnotic_Booster, b);
                        prefsEditor.apply();
                        listenFragment.updateAudioUi();

                        // Turning off stops the hypnotic player if one exists. Turning on prepares
                        // the hypnotic audio and fades it in only when background should play, the
                        // session has progressed, and the voice or background player is playing.
                        if (b == false) {

                            if (SettingsFragment.this.getServicePlayer().getHypnoticPlayer() != null) {

                                SettingsFragment.this.getServicePlayer().getHypnoticPlayer().stop();
                            }

                        } else {

                            listenFragment.initHypnoticAudio();

                            if (listenFragment.shouldPlayBackground() && listenFragment.hasProgressed()) {

                                if (SettingsFragment.this.getServicePlayer().getVoicePlayer().isPlaying() || SettingsFragment.this.getServicePlayer().getBackgroundPlayer().isPlaying())
                                    listenFragment.startHypnoticFadeIn();
                            }

                        }

                    }

                } else {

                    AppHelper.logAnalyticsEvent(activity, "settings_booster_opened_unlock_popup");

                    setSwitchCheckedDelayed(view, PrefKeys.Hypnotic_Booster, false);
                    // Records that a purchase started from this row should switch the booster on,
                    // which userPurchased2 does.
                    boosterUnlockPending = true;
                    showUnlockPopup();
                }
            } else if (position == 7){

                // The sharing prompt switch has no purchase gate; its state is saved as given.
                prefsEditor.putBoolean(PrefKeys.shareStripEnabledKey,  b);
                prefsEditor.apply();
            }

            prefsEditor.apply();

        }
    }

    /**
     * Shows the stored value for key; value is only the fallback used when the key is absent.
     */
    private void setSwitchChecked(MySwitch view, String key, boolean value) {

        view.setChecked(prefs.getBoolean(key, value));

    }
    private void setSwitchCheckedDelayed(MySwitch view, String key, boolean value) {

        // Runs on the UI thread's Looper 400 ms later and reads the preference at that moment, so
        // the switch ends up showing whatever is then stored.
        new Handler().postDelayed(() -> setSwitchChecked(view, key, value), 400);

    }
    private void showUnlockPopup() {
        // Throws NullPointerException when the fragment is detached, before the cast to
        // HomeActivity is tried.
        Objects.requireNonNull(getActivity());
        ((HomeActivity) getActivity()).showUnlockActivity();
    }

    /**
     * A pro user gets a toast saying the features are already available. Anyone else has
     * showRestoreToast stored and gets the startup popup. This replaces the shared prefsEditor
     * with a new one.
     */
    private void onRestoreClick(HomeActivity activity, View v) {

        AppHelper.logAnalyticsEvent(activity, "settings_restore_btn_click");

        if (prefs.getBoolean(PrefKeys.purchasedProKey, false)) {

            Toast.makeText(getActivity(), Strings.advancedFeaturesAvailableMessage, Toast.LENGTH_SHORT).show();

        } else {

            prefsEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

            prefsEditor.putBoolean("showRestoreToast", true);
            prefsEditor.apply();

            ((HomeActivity) getActivity()).showStartupPopup();
        }
    }

    private void onSideMenuContentClick(boolean val) {

    // val true closes the menu; the four tagged value texts are refreshed in either case.
    if (val == true)
        sideMenu.toggle();

        // The list root is searched for each tag. The induction row has no tag, so it is redrawn
        // only when onSideMenuClosed calls refreshAdapter.
        adapter.refreshBackgroundText(listView);
        adapter.refreshDelayEndingText(listView);
        adapter.refreshPlayCountText(listView);
        adapter.refreshAwakenText(listView);

    }

    private void onCloseClick(HomeActivity activity, View view) {

        try {

            // The tag holds 1 for close and 2 for back. A null or non-Integer tag throws, and the
            // exception is caught and printed below.
            int index = (int) view.getTag();
            if (index == 1) //IndexClose
            {
                AppHelper.logAnalyticsEvent(activity, "settings_close_btn_click");

                activity.settingsFragment.dismiss();

            } else {

                // Back step: puts the settings header and the close icon back, then closes the
                // side menu.
                titleView.setText(Strings.settingsLabel);
                closeButton.setImageResource(R.drawable.close);
                closeButton.setTag(1); //IndexClose
                sideMenu.toggle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A choice that closes the submenu, or a swipe, does not pass through onCloseClick, so the
     * header is put back here too.
     */
    private void onSideMenuClosed() {

        titleView.setText(Strings.settingsLabel);
        closeButton.setImageResource(R.drawable.close);
        closeButton.setTag(1); //IndexClose
        // Redraws every row so values chosen in the submenu appear.
        refreshAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The header, footer and adapter must be set up before layout, because the rows read prefs
        // in getView.
        View rootView = inflater.inflate(R.layout.layout_settings, container, false);
        titleView = rootView.findViewById(R.id.title_settings);
        titleView.setText(Strings.settingsLabel);
        listView = rootView.findViewById(R.id.settings_listView);
        HomeActivity activity = (HomeActivity) SettingsFragment.this.getActivity();

        View padView = new View(getActivity());//HEADER
        // The header spacer is 0 dp tall, so 0 px.
        int pixel = (int) Strings.dpToPixels(getActivity(), 0);
        padView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixel));
        listView.addHeaderView(padView);

        //FOOTER
        LayoutInflater inflaterFoot = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflaterFoot.inflate(R.layout.layout_settings_footer, null, false);

        int topPadding = (int) Strings.dpToPixels(getActivity(), 20);
        int bottomPadding = (int) Strings.dpToPixels(getActivity(), 70);
        // The footer gets 20 dp of space above and 70 dp below.
        footerView.setPadding(0, topPadding, 0, bottomPadding);

        Button restorePurchaseBtn = footerView.findViewById(R.id.settings_restoreButton);
        restorePurchaseBtn.setBackgroundResource(R.drawable.white_button_bg);

        restorePurchaseBtn.setTextColor(getResources().getColor(R.color.LIGHT_BLUE_TEXT));
        restorePurchaseBtn.setText(Strings.restorePurchaseLabel);

        if (activity != null) {


            restorePurchaseBtn.setTypeface(activity.fontLight);

        }

        restorePurchaseBtn.setOnClickListener(v -> onRestoreClick(activity, v));

        ImageButton fbButton = footerView.findViewById(R.id.settings_fb_like);

        fbButton.setOnClickListener(v -> {
            AppHelper.logAnalyticsEvent(activity, "settings_fb_like_click");
            activity.openFacebookPage();
        });

        listView.addFooterView(footerView);
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // prefs is assigned before the adapter is attached, so the first getView already has it.
        prefsEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

        // Hide the like button when the Facebook app is not installed
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed.
            getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);

        } catch (PackageManager.NameNotFoundException e) {
            fbButton.setVisibility(View.GONE);
        }

        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);

        final FrameLayout layout = rootView.findViewById(R.id.settings_frameLayout);

        sideMenu = new CustomComponents.SideMenu(getActivity());
        sideMenu.setMode(1);
        sideMenu.setTouchModeAbove(1);
        sideMenu.setBehindOffsetRes(R.dimen.SlideMenuWidth);
        sideMenu.backgroundRes = R.drawable.plain_background;
        sideMenu.setFadeDegree(0.35f);
        sideMenu.attachToFragment(SettingsFragment.this, 1, layout, false);
        // The first content is set with code -1, before any row is tapped.
        sideMenu.setMenuContent(R.layout.layout_side_menu_fragment, -1, SettingsFragment.this);
        // Closing the side menu, however it closes, puts the header back and redraws the rows
        // so they show values changed in the submenu.
        sideMenu.setOnClosedListener(this::onSideMenuClosed);
        sideMenu.setOnContentClickListener(this::onSideMenuContentClick);

        closeButton = (ImageButton) rootView.findViewById(R.id.settings_close);
        // The header starts in the close state, so the first tap on this button dismisses the
        // screen.
        closeButton.setTag(1); //IndexClose


        closeButton.setOnClickListener(v -> onCloseClick(activity, v));

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Rebuilds prefs, the editor and a new adapter so every row is redrawn from stored values. Any
     * exception, such as listView still being null before the view exists, is printed and
     * swallowed.
     */
    public void reloadData() {

        Log.d("CVB_LOG:", "ReloadData()");

        try {

            prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            prefsEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();

            adapter = new SettingsAdapter();

            listView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void refreshAdapter() {

        adapter.notifyDataSetChanged();
    }
    /**
     * Finishes a booster purchase started from row 3, then reloads the list in any case.
     */
    public void userPurchased2() {

        if (boosterUnlockPending == true)
        {
            AudioManager audioManager = null;
            if(getActivity() != null)
                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            // Returning here when detached leaves boosterUnlockPending set and skips reloadData.
            if(audioManager == null)
                return;

            HomeActivity activity = (HomeActivity) SettingsFragment.this.getActivity();

            // Same headset rule as the booster switch. When it fails, the alert is shown and the
            // booster stays off.
            if (!AppHelper.isHeadsetConnected(audioManager) &&
                    Strings.resultCode != 1) {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(Strings.headphonesRequiredTitle);
                builder1.setMessage(Strings.headphonesRequiredMessage);
                builder1.setPositiveButton(Strings.okLabel, null);
                builder1.show();

            } else {

                prefsEditor.putBoolean(PrefKeys.Hypnotic_Booster, true);
                prefsEditor.apply();

                ListenFragment listenFragment = activity.listenFragment;
                listenFragment.initHypnoticAudio();

                // Unlike the switch path, only the voice player's state is checked before the
                // fade-in.
                if (listenFragment.shouldPlayBackground() && listenFragment.hasProgressed()) {

                    if (getServicePlayer().getVoicePlayer().isPlaying()) {
                        listenFragment.startHypnoticFadeIn();
                    }
                }
            }
        }

        // Cleared after an attempt, whether or not the booster was turned on.
        boosterUnlockPending = false;

        Log.d("CVB_LOG:", "userPurchased()");
        reloadData();
    }

    public ServicePlayer getServicePlayer() {
        // Throws NullPointerException when detached; otherwise returns the activity's player.
        Objects.requireNonNull(getActivity());
        return ((HomeActivity) getActivity()).getPlayer();
    }
}
