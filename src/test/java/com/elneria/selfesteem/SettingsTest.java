/*
 * Exercises the settings dialog opened from the home activity's Settings tab, reaching its rows,
 * submenus and alert dialogs through the dialog window's decor view and touch events as a user
 * would. openSettings must run first: it stores the root and list that row, openSubmenu, back,
 * title and swipe read. Each test seeds the HomeActivity preferences file, acts, then checks
 * stored preferences, listen-screen texts, the voice track queue and player state. The tall
 * h1200dp qualifier matters because rows are reached with ListView.getChildAt, which only returns
 * rows currently laid out on screen.
 */
package com.elneria.selfesteem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import CustomComponents.CustomViewBehind;
import CustomComponents.MySwitch;

/** The settings dialog and its submenus, opened from the Settings tab and used as a user would. */
@Config(qualifiers = "h1200dp")
public class SettingsTest extends AppTestSupport {
    /**
     * Decor view of the settings dialog window, set by openSettings; submenu lists, the title,
     * dialog buttons and swipe touch events are all found or dispatched through it.
     */
    private View root;
    /**
     * Main settings list; its child 0 is a header view, so a row position maps to child position
     * plus one.
     */
    private ListView list;

    private static SharedPreferences prefs() {
        // The same private file the tests both seed and assert against, so a value written here is
        // what the app reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    private void startPro() {
        // The pro flag is written before startHome so the home screen starts unlocked;
        // nonProSwitchesRevertAndOfferUnlock depends on the flag being absent.
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, true).apply();
        startHome();
    }

    private void openSettings() {
        home.findViewById(R.id.SettingTabLayout).performClick();
        // The one-second idle lets the settings fragment show its dialog before its window is
        // read; calling row or openSubmenu before this method would dereference a null root or
        // list.
        idle(Duration.ofSeconds(1));
        root = home.settingsFragment.getDialog().getWindow().getDecorView();
        list = root.findViewById(R.id.settings_listView);
    }

    /** Settings row at position (a header view comes first). */
    private View row(int position) {
        // Example: row(2) returns child 3, the background sound row that openSubmenu(2) opens.
        return list.getChildAt(position + 1);
    }

    private String rowValue(int position) {
        return ((TextView) row(position).findViewById(R.id.settings_screen_item_value_textView)).getText().toString();
    }

    private MySwitch rowSwitch(int position) {
        return row(position).findViewById(R.id.settings_screen_item_toggleSwtich);
    }

    private static void tap(View view) {
        view.performClick();
        idle(Duration.ofSeconds(1));
    }

    private ListView openSubmenu(int position) {
        // The click goes to the row's cell layout rather than the row view; the submenu then
        // appears as the side-screen list inside the same dialog root.
        tap(row(position).findViewById(R.id.settings_screen_item_cell_relativeLayout));
        return root.findViewById(R.id.side_screen_listView);
    }

    private ListView back() {
        // Inside a submenu settings_close goes back to the main list; at the top level the same
        // button removes the dialog, as the first test checks.
        tap(root.findViewById(R.id.settings_close));
        return root.findViewById(R.id.side_screen_listView);
    }

    private static void pick(ListView submenu, int position) {
        // performItemClick sends the position straight to the list's item click listener,
        // bypassing touch handling on the child view.
        submenu.performItemClick(submenu.getChildAt(position), position, 0);
        idle(Duration.ofSeconds(1));
    }

    private String title() {
        return ((TextView) root.findViewById(R.id.title_settings)).getText().toString();
    }

    private String listenText(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private long queued(String track) {
        // Counts how often a track path appears in the listen fragment's queue: 0 means removed, 1
        // queued once, 2 queued for two plays.
        return Arrays.stream(home.listenFragment.trackPaths).filter(track::equals).count();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String latestQuestion() {
        // The starting-over and loop warnings carry their text in a custom title view, so the
        // question is read from there rather than from the dialog message.
        return ((TextView) shadowOf(latestDialog()).getCustomTitleView()).getText().toString();
    }

    private static void press(int button) {
        tap(latestDialog().getButton(button));
    }

    /** Answers a "starting over" question: item 0 goes on (restarts), item 1 cancels. */
    private static void answer(int item) {
        ListView items = latestDialog().getListView();
        items.performItemClick(items.getChildAt(item), item, 0);
        idle(Duration.ofSeconds(1));
    }

    /**
     * A horizontal drag across the view's row at y, through the dialog window as a finger would.
     */
    private void swipe(View rowView, float fromX, float toX) {
        int[] at = new int[2];
        rowView.getLocationInWindow(at);
        // y is the row's vertical centre in window coordinates, so events sent to the root land on
        // that row; a row at window y 300 with height 100 gives y 350.
        float y = at[1] + rowView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves 20 ms apart split the drag into equal steps before UP at 120 ms; with width
        // 1080 the drag from 1060 to 20 moves 208 px per step.
        for (int i = 1; i <= 5; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        idle(Duration.ofSeconds(1));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // match, or null; a view that is not a ViewGroup ends the loop at once.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void settingsDialogShowsStoredValuesTogglesAndButtons() {
        prefs().edit().putString(PrefKeys.Background_MUSIC, Strings.rainTitle).putInt(PrefKeys.Voice_loop, 2)
                .putBoolean(PrefKeys.Awaken_on, false).apply();
        startHome();
        // Written after startHome and before openSettings; the later tap on row 7 clears
        // shareStripEnabledKey.
        prefs().edit().putBoolean(PrefKeys.shareSwitchShowKey, true).apply();
        openSettings();
        // Rows 2, 4 and 6 show background sound, awaken and play count in upper case, so
        // Voice_loop 2 appears as the two label and Awaken_on false as off.
        assertEquals(Strings.rainTitle.toUpperCase(), rowValue(2));
        assertEquals(Strings.offLabel.toUpperCase(), rowValue(4));
        assertEquals(Strings.twoValue.toUpperCase(), rowValue(6));

        tap(root.findViewById(R.id.settings_restoreButton));
        // Restore with no purchase recorded answers with the not-purchased toast.
        assertEquals(Strings.notPurchasedMessage, ShadowToast.getTextOfLatestToast());

        // Pro is granted only after the dialog is built, so the switch taps below succeed on the
        // flag as it stands at tap time.
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, true).apply();
        tap(rowSwitch(0));
        assertFalse(prefs().getBoolean(PrefKeys.Instructions_On, true));
        assertEquals(0, queued(PrefKeys.instructionsAudioFile));

        tap(rowSwitch(3));
        // With no output device the booster switch shows the headphones dialog and stays off; once
        // wired headphones are added through the shadow AudioManager the same tap turns it on and
        // updates the listen screen.
        assertEquals(Strings.headphonesRequiredTitle, shadowOf(latestDialog()).getTitle());
        assertFalse(prefs().getBoolean(PrefKeys.Hypnotic_Booster, false));
        assertFalse(rowSwitch(3).isChecked());
        shadowOf((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        tap(rowSwitch(3));
        assertTrue(prefs().getBoolean(PrefKeys.Hypnotic_Booster, false));
        assertEquals(Strings.enabledLabel, listenText(R.id.listen_screen_hypnoticEnabled_textView));

        tap(rowSwitch(7));
        assertFalse(prefs().getBoolean(PrefKeys.shareStripEnabledKey, true));

        tap(root.findViewById(R.id.settings_fb_like));
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("facebook"));

        tap(root.findViewById(R.id.settings_close));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("settingsbase"));
    }

    @Test
    public void backgroundSoundSubmenuChoosesPreviewsAndSwipesRows() {
        startPro();
        openSettings();
        ListView sounds = openSubmenu(2);
        assertEquals(Strings.backgroundLabel, title());
        // The player held before choosing is kept so the test can show that choosing child 7, the
        // rain sound, replaces it with a different object.
        Object sessionBackground = home.getPlayer().getBackgroundPlayer();
        tap(sounds.getChildAt(7).findViewById(R.id.front_layout));
        assertEquals(Strings.rainTitle, prefs().getString(PrefKeys.Background_MUSIC, null));
        assertEquals(Strings.rainTitle.toUpperCase(), listenText(R.id.listen_screen_backgroundVoiceSelected_textView));
        assertNotSame(sessionBackground, home.getPlayer().getBackgroundPlayer());

        // The submenu list sits two parents below the CustomViewBehind, whose backgroundPlayer
        // plays the row previews.
        CustomViewBehind behind = (CustomViewBehind) sounds.getParent().getParent();
        tap(sounds.getChildAt(2).findViewById(R.id.bg_progress_playstop_button));
        idle(Duration.ofSeconds(2));
        ProgressWheel wheel = sounds.getChildAt(2).findViewById(R.id.bg_progress_wheel);
        // The wheel is drawn once onto a 48x48 bitmap before its progress is read; after 2 s of
        // preview, progress above 0.01 shows it follows playback, and stopping hides it.
        wheel.draw(new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        assertTrue(behind.backgroundPlayer.isPlaying());
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertTrue(wheel.getProgress() > 0.01f);
        tap(sounds.getChildAt(2).findViewById(R.id.bg_progress_playstop_button));
        assertFalse(behind.backgroundPlayer.isPlaying());
        assertEquals(View.GONE, sounds.getChildAt(2).findViewById(R.id.bg_progress_wheel).getVisibility());

        // a row swiped open shows its preview button; swiping it shut stops the preview
        tap(sounds.getChildAt(3).findViewById(R.id.bg_progress_playstop_button));
        View front = sounds.getChildAt(3).findViewById(R.id.front_layout);
        // Dragging right to left moves the front layout to a negative translation while the
        // preview keeps playing; dragging back returns it to exactly 0 and stops the preview.
        swipe(sounds.getChildAt(3), sounds.getWidth() - 20, 20);
        assertTrue(front.getTranslationX() < 0);
        assertTrue(behind.backgroundPlayer.isPlaying());
        swipe(sounds.getChildAt(3), 20, sounds.getWidth() - 20);
        assertEquals(0f, front.getTranslationX(), 0f);
        assertFalse(behind.backgroundPlayer.isPlaying());
    }

    @Test
    public void delayEndingSubmenuSetsBackgroundTime() {
        startPro();
        openSettings();
        ListView delays = openSubmenu(5);
        // Item 2 is ten minutes, shown on the timer as + 10:00; item 5 opens an hours picker where
        // value 3 becomes 180 minutes, + 180:00, and is written to both the submenu detail and row
        // 5.
        pick(delays, 2);
        assertTrue(listenText(R.id.listen_screen_timer_textView).contains("+ 10:00"));
        assertEquals(Strings.tenMinutesLabel.toUpperCase(), rowValue(5));

        pick(delays, 5);
        find(latestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(listenText(R.id.listen_screen_timer_textView).contains("+ 180:00"));
        assertEquals(Strings.threeHoursLabel, ((TextView) delays.getChildAt(5).findViewById(R.id.side_menu_item_detail)).getText().toString());
        assertEquals(Strings.threeHoursLabel.toUpperCase(), rowValue(5));
    }

    @Test
    public void hoursPickerRecreatedWithTheScreenClosesOnOk() {
        startPro();
        openSettings();
        pick(openSubmenu(5), 5);
        // Recreating the activity while the hours picker is open checks that the dialog after
        // recreation still handles OK and then hides.
        controller.recreate();
        idle(Duration.ofSeconds(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void collapsedRowReusedForAnotherPositionShowsAgain() {
        startPro();
        openSettings();
        // The adapter is unwrapped so positions skip the header; the view built for position 1 is
        // passed as convertView for position 2, and the reused view must be visible at
        // wrap-content height.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View reused = rows.getView(2, rows.getView(1, null, list), list);
        assertEquals(View.VISIBLE, reused.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, reused.getLayoutParams().height);
    }

    @Test
    public void playCountSubmenuSetsPlays() {
        startPro();
        openSettings();
        // Item 1 means two plays: the loop text reads 2 and the session and induction tracks are
        // each queued twice.
        pick(openSubmenu(6), 1);
        assertEquals("2", listenText(R.id.listen_screen_loop_textView));
        assertEquals(2, queued(PrefKeys.hypnoticSessionAudioFile));
        assertEquals(2, queued(PrefKeys.inductionAAudioFile));
        back();
        assertEquals(Strings.twoValue.toUpperCase(), rowValue(6));
    }

    @Test
    public void awakenSubmenuSwitchAndTiming() {
        startPro();
        openSettings();
        ListView awaken = openSubmenu(4);
        MySwitch awakenSwitch = awaken.getChildAt(0).findViewById(R.id.sideMenu_awakenswitch);
        // Turning the awaken switch off drops the awaken track from the queue, and turning it on
        // queues it exactly once.
        tap(awakenSwitch);
        assertEquals(0, queued(PrefKeys.awakenAudioFile));
        tap(awakenSwitch);
        assertEquals(1, queued(PrefKeys.awakenAudioFile));

        // after the delay ending, the awaken track leaves the voice queue (the countdown starts it)
        pick(awaken, 2);
        assertTrue(prefs().getBoolean(PrefKeys.awakenAfterEndingKey, false));
        assertEquals(0, queued(PrefKeys.awakenAudioFile));
        assertEquals(Strings.awakenAfterDelayDescription, ((TextView) root.findViewById(R.id.sideMenu_footerDescription)).getText().toString());
        // Item 1 puts awaken back at the end of the voice, so the track is queued again.
        pick(awaken, 1);
        assertEquals(1, queued(PrefKeys.awakenAudioFile));
    }

    @Test
    public void changingSettingDuringSessionAsksFirst() throws Exception {
        startPro();
        home.findViewById(R.id.listen_screen_play_pause_button).performClick();
        // Playback starts and real time passes so the session has progressed before a setting
        // changes; idle then runs pending main-thread work.
        Thread.sleep(1500);
        idle(Duration.ofMillis(100));
        openSettings();
        ListView counts = openSubmenu(6);

        pick(counts, 1);
        assertEquals(Strings.playCountChangeMessage, latestQuestion());
        // Item 1 cancels, keeping one play queued and the session playing; item 0 applies two
        // plays and resets both progress and playback.
        answer(1);
        assertEquals(1, queued(PrefKeys.hypnoticSessionAudioFile));
        assertTrue(home.listenFragment.hasProgressed());
        assertTrue(home.getPlayer().isPlaying());

        pick(counts, 1);
        answer(0);
        assertEquals(2, queued(PrefKeys.hypnoticSessionAudioFile));
        assertFalse(home.listenFragment.hasProgressed());
        assertFalse(home.getPlayer().isPlaying());
    }

    @Test
    public void loopExcludesAwakenAndDelayEnding() {
        startPro();
        openSettings();
        // Item 1 of the delay submenu stores 300 in Background_Delay; the cancelled loop question
        // below must leave that value in place.
        pick(openSubmenu(5), 1);
        ListView counts = back();
        counts = openSubmenu(6);

        // loop asks first while awaken or a delay is on; cancel keeps everything
        pick(counts, 3);
        assertEquals(Strings.loopSettingWarning, latestQuestion());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(300, prefs().getInt(PrefKeys.Background_Delay, 0));
        pick(counts, 3);
        // Confirming turns awaken off, clears the delay to 0 and puts the loop status on the
        // timer.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean(PrefKeys.Awaken_on, true));
        assertEquals(0, prefs().getInt(PrefKeys.Background_Delay, -1));
        assertEquals(Strings.voiceLoopStatusLoop, listenText(R.id.listen_screen_timer_textView));

        // awaken on gives up the loop
        back();
        tap(openSubmenu(4).getChildAt(0).findViewById(R.id.sideMenu_awakenswitch));
        assertEquals(Strings.awakenAtEndLoopWarning, latestQuestion());
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the warning stores Voice_loop 1 and queues the awaken track once, so the timer
        // no longer shows the loop status.
        assertEquals(1, prefs().getInt(PrefKeys.Voice_loop, 0));
        assertEquals(1, queued(PrefKeys.awakenAudioFile));
        assertNotEquals(Strings.voiceLoopStatusLoop, listenText(R.id.listen_screen_timer_textView));

        // a delay ending gives up the loop too
        back();
        // Voice_loop -1 is written directly to restore the loop before testing the delay; item 2
        // then stores 600 and resets Voice_loop to 1.
        prefs().edit().putInt(PrefKeys.Voice_loop, -1).apply();
        pick(openSubmenu(5), 2);
        assertEquals(Strings.delayEndingLoopWarning, latestQuestion());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(600, prefs().getInt(PrefKeys.Background_Delay, 0));
        assertEquals(1, prefs().getInt(PrefKeys.Voice_loop, 0));
    }

    @Test
    public void nonProSwitchesRevertAndOfferUnlock() {
        startHome();
        openSettings();
        // Without pro, tapping a switch leaves it checked and its stored value true and launches
        // UnlockActivity; the awaken switch below behaves the same.
        tap(rowSwitch(0));
        assertTrue(rowSwitch(0).isChecked());
        assertTrue(prefs().getBoolean(PrefKeys.Instructions_On, false));
        assertEquals(UnlockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        MySwitch awakenSwitch = openSubmenu(4).getChildAt(0).findViewById(R.id.sideMenu_awakenswitch);
        tap(awakenSwitch);
        assertTrue(awakenSwitch.isChecked());
        assertTrue(prefs().getBoolean(PrefKeys.Awaken_on, false));
        assertEquals(UnlockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
