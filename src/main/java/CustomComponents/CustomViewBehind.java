/*
 * Runs a settings side panel that sits behind a sliding view. It lays out, scrolls and hides its
 * primary and secondary children, draws fade, shadow and selector effects for the view above, and
 * answers swipe and position questions by mode 0, 1 or 2. attachContent fills a list with the menu
 * chosen by menuType, and SideMenuAdapter draws each row from the field lists and
 * SharedPreferences. Clicks and switch attempts either write preferences and reload ListenFragment
 * audio at once, or open a ChoiceDialogFragment whose answer comes back through onPositive or
 * onNegative with an integer code. Preview playback in menu 10 works through flags that handlers
 * set and getView carries out, with a 100-second countdown and Timer-driven volume fades.
 */
package CustomComponents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.util.AppHelper;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.elneria.selfesteem.App;
import com.elneria.selfesteem.ListenFragment;
import com.elneria.selfesteem.ChoiceDialogFragment;
import com.elneria.selfesteem.HomeActivity;
import com.elneria.selfesteem.HoursPickerDialog;
import com.elneria.selfesteem.PrefKeys;
import com.elneria.selfesteem.R;
import com.elneria.selfesteem.ServicePlayer;
import com.elneria.selfesteem.SettingsFragment;
import com.elneria.selfesteem.Strings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SideMenu view. Takes care of the behind view.
 */
public class CustomViewBehind extends ViewGroup implements ChoiceDialogFragment.OnChoiceListener, NumberPicker.OnValueChangeListener, SwipeRevealLayout.SwipeListener {

    /**
     * Owning fragment, set by attachContent. Almost every method reaches the activity, preferences
     * and fragment manager through it, so attachContent must run before any list, dialog or switch
     * handler.
     */
    private SettingsFragment host;
    ListView sideMenuList;
    /**
     * Row titles of the delay lists, parallel to durations: index i of one belongs to index i of
     * the other. Index 0 is the None row that resets write back.
     */
    private ArrayList<String> labels;
    /**
     * Stored delay per row, with 0 for the None row. The value -1 marks the row that opens the
     * hours picker instead of storing a fixed value.
     */
    private ArrayList<Integer> durations;
    /**
     * Play count per row of menu 13: 1, 2, 3, then -1 for loop. These values, not row positions,
     * are stored under Voice_loop.
     */
    private ArrayList<Integer> playCounts;
    /**
     * Induction display names, parallel to inductionValues, so one clicked position writes both
     * the name and its audio value.
     */
    private ArrayList<String> inductionNames;
    private ArrayList<String> inductionValues;
    private ArrayList<String> bgMusicNames;
    /**
     * Chooses which side or sides of the view above this panel covers: 0, 1 or 2. The geometry and
     * drawing methods fall to a default for any other value.
     */
    private int mode;
    private boolean fadeEnabled;
    private final Paint fadePaint = new Paint();
    /**
     * Fraction of the upper view's scroll that onContentScrolled applies to this panel.
     */
    private float scrollScale;
    private Drawable shadowDrawable;
    private Drawable secondaryShadowDrawable;
    private int shadowWidth;
    /**
     * Kept within 0..1 by setFadeDegree; it scales the alpha in drawFade.
     */
    private float fadeDegree;
    private Bitmap selectorBitmap;
    private View selectedView;
    private boolean selectorEnabled = true;
    private View content;
    private View secondaryContent;
    /**
     * Pixels taken off this view's width when its children are measured and laid out.
     */
    private int widthOffset;
    private SideMenu.CanvasTransformer canvasTransformer;
    /**
     * When false, both touch methods return true, so this view takes every touch before its
     * children, the list included, see it.
     */
    private boolean childrenEnabled;
    /**
     * Edge band in pixels for isInMarginThreshold: 48dp from the constructor unless
     * setMarginThreshold replaces it.
     */
    private int marginThreshold;
    private SideMenuAdapter adapter;
    private int menuType;
    private View footerView;
    /**
     * Row position of the last list item click. Dialog answers and resets read it later, so it
     * must still name the row the dialog was opened for.
     */
    private int selectedIndex;
    private ViewAbove customViewAbove;
    private SideMenu.ToggleListener toggleListener;
    /**
     * Preview player for menu 10, created anew by each attachContent and separate from the
     * service's players.
     */
    public AssetPlayer backgroundPlayer;
    /**
     * Row of menu 10 whose preview is current. Zero means none, because row 0 is the None row and
     * has no play button.
     */
    int playingIndex;
    /**
     * Row waiting for the confirm dialog before its preview may start. The unlockPopupValue answer
     * copies it into playingIndex.
     */
    int pendingIndex;
    /**
     * Start and stop requests. getView for the playing row performs and clears them, so they take
     * effect only after the adapter redraws.
     */
    boolean startPlayback;
    boolean stopPlayback;
    /**
     * Makes the countdown start the fade-out only once per run. It is cleared when the countdown
     * finishes or restarts.
     */
    boolean fadeOutStarted;
    CountDownTimer progressTimer;
    /**
     * Elapsed milliseconds of the current 100000 ms preview countdown.
     */
    float progress;
    /**
     * Last volume computed by the fade timers, written from their background threads.
     */
    double currentVolume;
    /**
     * Holds the open or closed state of the menu-10 swipe rows, keyed by the position strings
     * bound in getView.
     */
    private final ViewBinderHelper swipeHelper = new ViewBinderHelper();
    /**
     * Switch taken from whichever row view was last bound at position 0. Menu 14 uses it as the
     * awaken toggle.
     */
    private MySwitch awakenSwitch;
    /**
     * Last hours picker shown. Its selectedValue carries the dialog code that onValueChange
     * branches on.
     */
    HoursPickerDialog timePickerDialog;
    Typeface boldTypeface;
    Typeface mediumTypeface;
    /**
     * The fade timers. Each fade start cancels the earlier timer of its own kind.
     */
    Timer fadeInTimer;
    Timer fadeOutTimer;
    /**
     * Repeat-induction footer of the play count menu. It shows only while the stored count is loop
     * or above 1.
     */
    LinearLayout repeatInductionLayout;
    private MySwitch repeatInductionSwitch;
    /**
     * Zero defers to isSwipeAllowed, 1 always allows a swipe, and any other value refuses it.
     */
    private int touchMode = 0;

    /**
     * Instantiates a new custom view behind.
     *
     * @param context the context
     */
    public CustomViewBehind(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new custom view behind.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public CustomViewBehind(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converts 48dp to pixels for this display, for example 144 px at a density of 3.
        marginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
                .getDisplayMetrics());
    }


    /**
     * Handles an attempted flip of the awaken switch to awakenOn. Non-pro users see the switch put
     * back and the unlock screen. While the session has progressed, the change waits for a confirm
     * answered with the sharingStripEveryValue code. When play count is loop and awaken is stored
     * off, the shareSwitchValue warning asks first. Otherwise the value is saved, audio
     * reinitialised and the rows redrawn.
     */
    private void toggleAudioLoop(boolean awakenOn)
    {
        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;
        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);

        if(prefs.getBoolean(PrefKeys.purchasedProKey,false))
        {
            if(audioPlayer.hasProgressed())
            {
                // Every confirm dialog here uses tag "100". While one is showing, no second one
                // opens and the attempt does nothing further.
                if(host.getParentFragmentManager().findFragmentByTag("100") == null)
                {
                    new ChoiceDialogFragment(CustomViewBehind.this,Strings.awakenAtEndChangeMessage,PrefKeys.sharingStripEveryValue,false).show(host.getParentFragmentManager(), "100");
                }
            }
            else
            {
                // This local holds the stored play count, not a row: -1 means loop, and 1 is the
                // default.
                int selectedIndex = prefs.getInt(PrefKeys.Voice_loop, 1);

                if(selectedIndex == -1 && !prefs.getBoolean(PrefKeys.Awaken_on,true))
                {
                    if(host.getParentFragmentManager().findFragmentByTag("100") == null)
                    {
                        new ChoiceDialogFragment(CustomViewBehind.this,Strings.awakenAtEndLoopWarning,PrefKeys.shareSwitchValue,true).show(host.getParentFragmentManager(), "100");
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PrefKeys.Awaken_on, awakenOn);
                    editor.apply();
                    // apply updates the in-memory preferences at once, so initAudio already reads
                    // the new value.
                    audioPlayer.initAudio();
                    awakenSwitch.setChecked(awakenOn);
                    // The redraw rebinds row 0, which sets the switch from the stored value.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else
        {
            // Puts the switch back to its state before the attempt.
            awakenSwitch.setChecked(!awakenOn);

            showUnlockPopup(homeActivity);

        }
    }

    /**
     * Gates the repeat-induction switch the same way as toggleAudioLoop. Non-pro users see it
     * reverted and the unlock screen, a progressed session asks with the instructionLinkValue
     * code, and otherwise the choice is saved and audio reinitialised.
     */
    private void toggleRepeatInduction(boolean repeatInduction)
    {
        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;
        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);

        if(prefs.getBoolean(PrefKeys.purchasedProKey,false))
        {
            if(audioPlayer.hasProgressed())
            {
                if(host.getParentFragmentManager().findFragmentByTag("100") == null)
                {
                    new ChoiceDialogFragment(CustomViewBehind.this,Strings.repeatInductionChangeMessage,PrefKeys.instructionLinkValue,false).show(host.getParentFragmentManager(), "100");
                }
            }
            else
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(PrefKeys.Repeat_Induction, repeatInduction);
                editor.apply();
                audioPlayer.initAudio();
                repeatInductionSwitch.setChecked(repeatInduction);
            }

        }
        else
        {
            repeatInductionSwitch.setChecked(!repeatInduction);

            showUnlockPopup(homeActivity);

        }
    }


    /**
     * Runs when loop is picked in menu 13. Loop is applied directly only when awaken is off and no
     * delay is stored, because resetToDefaultSetting clears both. Otherwise a warning with the
     * discountShowOnValue code asks first, and its positive answer runs the same reset.
     */
    private void confirmPlayCountChange()
    {
        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);
        Boolean awakenOn = prefs.getBoolean(PrefKeys.Awaken_on,true);
        // Any stored delay other than 0 counts as set, including -1 for a picked number of hours.
        Boolean isDelaySet = (prefs.getInt(PrefKeys.Background_Delay, 0) != 0);

        if(!awakenOn && !isDelaySet)
        {
            resetToDefaultSetting();
        }
        else
        {
            new ChoiceDialogFragment(CustomViewBehind.this,Strings.loopSettingWarning,PrefKeys.discountShowOnValue,true).show(host.getParentFragmentManager(), "100");
        }
    }

    /**
     * Applies loop or another count from the stored row. It turns awaken off and the delay to
     * None, then reloads audio and refreshes the settings rows.
     */
    private void resetToDefaultSetting() {

        // Turns the stored row into its play count: row 3 gives -1 (loop), and row 0 gives 1.
        int selectedIndex = playCounts.get(this.selectedIndex);

        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PrefKeys.Awaken_on,false);
        // Index 0 of durations and labels is the None row, so these writes clear the delay.
        editor.putInt(PrefKeys.Background_Delay,durations.get(0));
        editor.putString(PrefKeys.Background_Delay_Name,labels.get(0));
        editor.putInt(PrefKeys.Voice_loop, selectedIndex);

        // A count of 1 or below, other than loop, hides the footer, while loop, 2 and 3 show it.
        // INVISIBLE keeps its space, unlike the GONE used when the menu is built.
        repeatInductionLayout.setVisibility((selectedIndex <= 1 && selectedIndex != -1) ? View.INVISIBLE : View.VISIBLE);

        editor.apply();

        adapter.notifyDataSetChanged();
        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;
        // Cleared so that initAudio reloads the play count.
        audioPlayer.loopCountLoaded = false;
        audioPlayer.initAudio();

        if (toggleListener != null) toggleListener.onToggle(false);
    }


    /**
     * Refreshes the settings rows and opens the unlock screen 400 ms later. The no-argument Handler
     * posts to the looper of the calling thread.
     */
    private void showUnlockPopup(final HomeActivity homeActivity) {
        // Refreshes first, so the rows redraw from the unchanged preferences before the unlock
        // screen opens.
        if (toggleListener != null) toggleListener.onToggle(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeActivity.showUnlockActivity();
            }
        }, 400);
    }

    /**
     * Cached views of a recycled menu-10 swipe row, stored as the row view's tag.
     */
    private class ItemViewHolder {
        SwipeRevealLayout swipeLayout;
        View frontLayout;
    }


    /**
     * Gets the behind width.
     *
     * @return the behind width
     */
    public int getBehindWidth() {
        // Width of the laid-out content, so it is 0 until the first layout pass. Every geometry
        // method below depends on it.
        return content.getWidth();
    }

    /**
     * Gets the behind content.
     *
     * @return the behind content
     */
    public View getContent() {
        return content;
    }

    /**
     * Gets the margin threshold.
     *
     * @return the margin threshold
     */
    public int getMarginThreshold() {
        return marginThreshold;
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gets the scroll scale.
     *
     * @return the scroll scale
     */
    public float getScrollScale() {
        return scrollScale;
    }

    /**
     * Gets the secondary (right) content.
     *
     * @return the secondary content
     */
    public View getSecondaryContent() {
        return secondaryContent;
    }

    /**
     * Determines if a swipe may take place for the current touch mode.
     *
     * @param currentItem the current item
     * @param x the x
     */
    public boolean allowsSwipe(View view, int currentItem, float x) {
        // A nonzero touchMode overrides the geometry: 1 allows the swipe, and any other value
        // refuses it.
        if (touchMode != 0) {
            return touchMode == 1;
        }
        return isSwipeAllowed(view, currentItem, x);
    }

    /**
     * Determines if the given x-coordinate allows a swipe
     * for the mode and the current item.
     *
     * @param currentItem the current item
     * @param x the x
     */
    public boolean isSwipeAllowed(View view, int currentItem, float x) {
        // In mode 2, currentItem picks the side: 0 acts as mode 0 (left edge), 2 acts as mode 1,
        // and item 1 refuses.
        if (mode == 0 || (mode == 2 && currentItem == 0)) {
            return x >= view.getLeft();
        }
        if (mode == 1 || (mode == 2 && currentItem == 2)) {
            return x <= view.getRight();
        }
        return false;
    }

    /**
     * Determines if the gesture is a closing swipe.
     *
     * @param dx the delta x
     */
    public boolean isClosingSwipe(float dx) {
        // In mode 0 a move to the left (dx < 0) counts as closing, mode 1 mirrors this, and mode 2
        // accepts either direction.
        switch (mode) {
            case 0:
                return dx < 0;
            case 1:
                return dx > 0;
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines if the gesture is an opening swipe.
     *
     * @param dx the delta x
     */
    public boolean isOpeningSwipe(float dx) {
        // The reverse of isClosingSwipe: mode 0 opens on dx > 0, mode 1 on dx < 0, and mode 2 on
        // any move.
        switch (mode) {
            case 0:
                return dx > 0;
            case 1:
                return dx < 0;
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines if the x-coordinate is in the margin threshold
     * for the mode.
     *
     * @param x the x
     */
    public boolean isInMarginThreshold(View view, int x) {
        int left = view.getLeft();
        int right = view.getRight();
        switch (mode) {
            case 0:
                // Example: with left 0 and a threshold of 96 px, x from 0 to 96 inclusive is
                // accepted.
                return (x >= left && x <= left + marginThreshold);
            case 1:
                return (x <= right && x >= right - marginThreshold);
            case 2:
                return ((x >= left && x <= left + marginThreshold) ||
                        (x <= right && x >= right - marginThreshold));
            default:
                return false;
        }
    }

    /**
     * Clamp the given position to the mode.
     *
     * @param x the x
     */
    public int clampPosition(int x) {
        // Positions collapse to 0, 1 or 2. A side with no panel is then folded back: mode 0 turns
        // 2 into 0, and mode 1 turns 0 into 2. Example: in mode 0, x = 5 becomes 2 and then 0.
        if (x > 1) {
            x = 2;
        } else if (x < 1) {
            x = 0;
        }
        if (mode == 0 && x > 1) {
            x = 0;
        } else if (mode == 1 && x < 1) {
            x = 2;
        }
        return x;
    }

    /**
     * Gets the left bound for the mode.
     *
     * @param position the position on the screen
     * @return the left
     */
    public int getLeftAt(View view, int position) {
        // Returns where the upper view's left edge sits for a position. Example: mode 0, view left
        // 0, panel width 800: position 0 gives -800, and position 2 gives 0. Position 1 or an
        // unknown mode keeps the view's own left.
        if (mode == 0) {
            if (position == 0) {
                return view.getLeft() - getBehindWidth();
            } else if (position == 2) {
                return view.getLeft();
            }
        } else if (mode == 1) {
            if (position == 0) {
                return view.getLeft();
            } else if (position == 2) {
                return view.getLeft() + getBehindWidth();
            }
        } else if (mode == 2) {
            if (position == 0) {
                return view.getLeft() - getBehindWidth();
            } else if (position == 2) {
                return view.getLeft() + getBehindWidth();
            }
        }
        return view.getLeft();
    }

    /**
     * Gets the left bound for the mode.
     */
    public int getOpenLeft(View view) {
        // Modes 1 and 2 both return left plus the panel width. An unknown mode returns 0, not the
        // view's left.
        if (mode == 0) {
            return view.getLeft();
        } else if (mode == 1) {
            return view.getLeft() + getBehindWidth();
        } else if (mode == 2) {
            return view.getLeft() + getBehindWidth();
        }
        return 0;
    }

    /**
     * Gets the left bound for the mode for the secondary (right) content.
     */
    public int getSecondaryLeft(View view) {
        // Modes 0 and 2 shift left by the panel width, and mode 1 keeps the view's left.
        if (mode == 0 || mode == 2) {
            return view.getLeft() - getBehindWidth();
        } else if (mode == 1) {
            return view.getLeft();
        }
        return 0;
    }


    /**
     * Delegates to the host. Callers use it for the service's voice, background and hypnotic
     * players.
     */
    public ServicePlayer getServicePlayer()
    {
        return host.getServicePlayer();
    }


    /**
     * Fades the preview player from the fragment's background volume to 0 on a java.util.Timer
     * thread, stepping every PrefKeys.fadeStepMs, then stops it. The preview countdown calls it
     * once per run, at 90 seconds.
     */
    public void fadeOutBackgroundAudio()
    {
        if(backgroundPlayer == null)
            return;

        Strings.logWarning("stop background audio with fade");

        // Cancels an earlier fade-out so it stops writing the volume alongside the new one.
        if(fadeOutTimer != null)
            fadeOutTimer.cancel();

        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;


        // The fade starts from the fragment's background volume, not from the player's current
        // level.
        float startVolume = audioPlayer.getBackgroundVolume();
        final float  finalTargetVolume = 0.0f;
        // The range to cover; with a target of 0 it equals the start volume.
        final float finalStartVolume = startVolume - finalTargetVolume;

        fadeOutTimer = new Timer();


        fadeOutTimer.scheduleAtFixedRate(new TimerTask() {
            long time = 0;
            @Override
            public void run() {
                // delta runs from 0 at the first tick to 1 after fadeDurationSeconds. The curve (1
                // - delta)·e^(-k·delta) is 1 at delta 0 and 0 at delta 1. Example: k = 2 and delta
                // 0.5 give 0.5·e^-1, about 0.18 of the start volume.
                float delta = (float)time / (PrefKeys.fadeDurationSeconds * 1000.0f);
                float factor = (float)((1 - delta) * Math.exp(-PrefKeys.defaultSpeedFactor * delta));

                float value = finalStartVolume * factor + finalTargetVolume;

                try
                {
                    currentVolume = value;

                    // After delta 1 the curve turns negative, so a late tick also lands here. A
                    // start volume of 0 stops on the first tick.
                    if(currentVolume <= 0)
                    {
                        Strings.logWarning("background player volume set to 0 in fading");
                        backgroundPlayer.stop();
                        backgroundPlayer.setVolume(0,0);
                        // The task cancels its own timer once the player is silent.
                        fadeOutTimer.cancel();

                    }
                    else
                    {
                        Strings.logWarning("background player volume set to " + String.valueOf(currentVolume));
                        backgroundPlayer.setVolume((float)currentVolume * 1,(float)currentVolume * 1);
                    }
                }
                catch(IllegalStateException illegalStateException)
                {
                    illegalStateException.printStackTrace();
                }

                time = time + PrefKeys.fadeStepMs;
            }

        }, 0, PrefKeys.fadeStepMs);
    }

    /**
     * Starts the preview player silent and raises it to the fragment's background volume on a
     * Timer thread, in fadeStepMs steps over fadeInSeconds.
     */
    public void fadeInBackgroundAudio()
    {

        if(backgroundPlayer == null)
            return;

        Strings.logWarning("playing background audio with fade");

        if(fadeInTimer != null)
            fadeInTimer.cancel();

        // Volume goes to 0 before play, so the first audible level comes from the ramp.
        backgroundPlayer.setVolume(0,0);
        backgroundPlayer.play();

        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;

        float targetVolume = audioPlayer.getBackgroundVolume();
        float startVolume = 0.0f;
        final float  finalTargetVolume = targetVolume;
        final float finalStartVolume = startVolume;
        final float endVolume = targetVolume - startVolume;

        fadeInTimer = new Timer();

        fadeInTimer.scheduleAtFixedRate(new TimerTask() {
            long time = 0;
            @Override
            public void run() {
                try
                {
                    float delta = (float)time / (PrefKeys.fadeInSeconds * 1000.0f);
                    // delta·e^(c·(delta-1)) is 0 at delta 0 and exactly 1 at delta 1, and a larger
                    // c keeps it low for longer. Example: c = 3 and delta 0.5 give 0.5·e^-1.5,
                    // about 0.11 of the target.
                    float factor = (float) (delta * Math.exp(PrefKeys.fadeInCurveFactor * (delta - 1)));

                    float value = (endVolume * factor) + finalStartVolume;

                    currentVolume = value;

                    // Reaching or passing the target snaps to it and ends the timer. A target of 0
                    // ends on the first tick.
                    if(currentVolume >= finalTargetVolume)
                    {
                        Strings.logWarning("background player volume set to " + String.valueOf(finalTargetVolume));
                        backgroundPlayer.setVolume(finalTargetVolume,finalTargetVolume);
                        fadeInTimer.cancel();

                    }
                    else
                    {
                        Strings.logWarning("background player volume set to " + String.valueOf(currentVolume));
                        backgroundPlayer.setVolume((float)currentVolume * 1,(float)currentVolume * 1);

                    }
                }
                catch(Exception e)
                {
                    // Any failure is only logged, and the timer keeps running.
                    Strings.logWarning("exception in setting volume for background player");
                }

                time = time + PrefKeys.fadeStepMs;
            }

        }, 0, PrefKeys.fadeStepMs);
    }


    /**
     * On content scrolled.
     *
     * @param scrollX the scroll x
     */
    public void onContentScrolled(View view, int scrollX, int scrollY) {
        int visibility;

        // Mode 0 scrolls this panel by a share of the upper view's scroll. Example: panel width
        // 800 and scale 0.25 map scrollX -800 to 0, and scrollX 0 to 200.
        if (mode == 0) {
            // The panel counts as hidden once the upper view has scrolled to or past its own left
            // edge.
            visibility = scrollX >= view.getLeft() ? INVISIBLE : VISIBLE;
            scrollTo((int)((scrollX+getBehindWidth())*scrollScale), scrollY);
        } else if (mode == 1) {
            visibility = scrollX <= view.getLeft() ? INVISIBLE : VISIBLE;
            // Mirror mapping for a right panel. Example: panel 800, this view 1080, scale 0.25 and
            // scrollX 800 give 800 - 1080 + 0 = -280.
            scrollTo((int)(getBehindWidth() - getWidth() +
                    (scrollX-getBehindWidth())*scrollScale), scrollY);
        } else if (mode == 2) {
            // Mode 2 shows only the side the scroll uncovers, and hides this whole view at scrollX
            // 0.
            content.setVisibility(scrollX >= view.getLeft() ? INVISIBLE : VISIBLE);
            secondaryContent.setVisibility(scrollX <= view.getLeft() ? INVISIBLE : VISIBLE);
            visibility = scrollX == 0 ? INVISIBLE : VISIBLE;
            if (scrollX <= view.getLeft()) {
                scrollTo((int)((scrollX+getBehindWidth())*scrollScale), scrollY);
            } else {
                scrollTo((int)(getBehindWidth() - getWidth() +
                        (scrollX-getBehindWidth())*scrollScale), scrollY);
            }
        } else {
            visibility = VISIBLE;
        }

        if(visibility == INVISIBLE)
            Log.v("CustomViewBehind", "behind INVISIBLE");

        // Becoming INVISIBLE reaches onVisibilityChanged, which stops any preview.
        setVisibility(visibility);
    }


    /**
     * Set the content for this CustomViewBehind
     *
     * @param view the content view
     */
    public void attachContent(View view, final int menuType, SideMenu.ToggleListener toggleListener, SettingsFragment host) {

        // Replaces an earlier content view so only one primary child exists. The host, listener
        // and menu type are replaced along with it.
        if (content != null)
            removeView(content);

        this.menuType = menuType;
        this.host = host;
        this.toggleListener = toggleListener;
        this.content = view;

        addView(content);

        playingIndex = 0;
        // Each attach gets a new preview player with the playing row reset to none.
        backgroundPlayer = new AssetPlayer(App.getContext());
        fadeOutStarted = false;

        if(this.menuType == 10)
        {
            // Only one swipe row may be open at a time, and row "0", the None row, cannot be
            // swiped.
            swipeHelper.setOpenOnlyOne(true);
            swipeHelper.lockSwipe("0");

            // briefly reveal the swipe actions of one row as a hint
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeHelper.openLayout("2");
                }
            }, 800);

            // Closes the hinted row 400 ms after it opened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeHelper.closeLayout("2");
                }
            }, 1200);

            // A 100-second countdown with a 1 ms interval. Ticks arrive through the main looper,
            // so progress advances in whatever steps it delivers. It is created here but started
            // only by getView.
            progressTimer = new CountDownTimer(100000,1) {

                public void onTick(long millisUntilFinished) {

                    // Elapsed time: for example, 30000 ms left gives 70000.
                    progress = (float)(100000 - millisUntilFinished);

                    // At 90 s elapsed, 10 s before the end, the fade-out starts once.
                    if ((float) progress > 90000 && !fadeOutStarted) {
                        fadeOutStarted = true;
                        fadeOutBackgroundAudio();
                    }
                }

                // At the end the run is cleared and the rows redrawn, so the playing row falls
                // back to its play button.
                public void onFinish() {
                    progress = (float)0;
                    fadeOutStarted = false;
                    if(backgroundPlayer.isPlaying())
                    {
                        backgroundPlayer.stop();
                    }
                    adapter.notifyDataSetChanged();
                }

            };
        }

        // Menus are built only when the content holds this list. Otherwise the lists, adapter and
        // listener stay unset and the content is simply attached.
        sideMenuList = view.findViewById(R.id.side_screen_listView);

        if(sideMenuList != null)
        {
            mediumTypeface = Typeface.createFromAsset(content.getResources().getAssets(), "HelveticaNeueLTStd-Md.otf");
            boldTypeface = Typeface.createFromAsset(content.getResources().getAssets(), "HelveticaNeueLTStd-Bd.otf");

            if(menuType == 10)
            {
                bgMusicNames = new ArrayList<String>();
                bgMusicNames.add(Strings.noneLabel);
                bgMusicNames.add(Strings.pureEmbraceTitle);
                bgMusicNames.add(Strings.lettingGoTitle);
                bgMusicNames.add(Strings.adriftTitle);
                bgMusicNames.add(Strings.floatingTitle);
                bgMusicNames.add(Strings.brookTitle);
                bgMusicNames.add(Strings.beachTitle);
                bgMusicNames.add(Strings.rainTitle);
                // The one-argument form adds this empty footer as selectable, unlike the footers
                // of the other menus.
                sideMenuList.addFooterView(new View(host.getActivity()));

            }
            else if(menuType == 12)
            {
                // Index i of inductionNames pairs with index i of inductionValues.
                inductionNames = new ArrayList<String>();
                inductionNames.add(Strings.tensionReleaseTitle);
                inductionNames.add(Strings.relaxingColorTitle);

                inductionValues = new ArrayList<String>();
                inductionValues.add(PrefKeys.inductionAAudioFile);
                inductionValues.add(PrefKeys.inductionBAudioFile);

                View menuBottomDivider = content.findViewById(R.id.side_screen_bottom_separator);
                menuBottomDivider.setVisibility(View.VISIBLE);
            }
            else if(menuType == 14)
            {
                footerView = ((LayoutInflater) this.host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_side_menu_footer, null);

                // Added as not selectable, so clicks on the footer do not reach onItemClick.
                sideMenuList.addFooterView(footerView, null, false);
            }
            else
            {
                // Every menu type other than 10, 12 and 14 lands here, so both 11 and 13 get the
                // delay lists. Menu 13's resets and the hours picker rely on them.
                labels = new ArrayList<String>();
                labels.add(Strings.noneLabel);
                labels.add(Strings.fiveMinutesLabel);
                labels.add(Strings.tenMinutesLabel);
                labels.add(Strings.twentyMinutesLabel);
                labels.add(Strings.thirtyMinutesLabel);
                labels.add(Strings.hoursLabel);

                durations = new ArrayList<Integer>();
                durations.add(0);
                durations.add(300);
                durations.add(600);
                durations.add(1200);
                durations.add(1800);
                durations.add(-1);// pick number of hours

                // Menu 11 gets a text footer, and every other type here gets play counts and the
                // repeat-induction footer.
                if(this.menuType == 11)
                {
                    footerView = ((LayoutInflater) this.host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_side_menu_footer, null);

                    TextView footerDescription = footerView.findViewById(R.id.sideMenu_footerDescription);
                    footerDescription.setText(Strings.backgroundDelayDescription);
                }
                else
                {
                    // The row order fixes the positions that clicks, resets and dialog answers
                    // index: 0 is 1, 1 is 2, 2 is 3 and 3 is loop.
                    playCounts = new ArrayList<Integer>();
                    playCounts.add(1);
                    playCounts.add(2);
                    playCounts.add(3);
                    playCounts.add(-1);

                    footerView = ((LayoutInflater) this.host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_side_menu_item_repeat_induction, null);

                    repeatInductionLayout = footerView.findViewById(R.id.sideMenu_footerLayout);

                    SharedPreferences prefs = this.host.getActivity().getPreferences(Context.MODE_PRIVATE);

                    TextView repeatInductionTextView = repeatInductionLayout.findViewById(R.id.sideMenu_repeatInductionText);
                    repeatInductionTextView.setText(Strings.repeatInductionLabel);

                    if(Strings.languageCode.equalsIgnoreCase("DE") || Strings.languageCode.equalsIgnoreCase("RU"))
                    {
                        repeatInductionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);// REDUCE THE TEXT SIZE FOR GERMAN AND RUSSIAN TRANSLATIONS
                    }

                    TextView repeatInductionDescription = repeatInductionLayout.findViewById(R.id.sideMenu_repeatInductionDescription);
                    repeatInductionDescription.setText(Strings.inductionDescription);

                    repeatInductionSwitch = repeatInductionLayout.findViewById(R.id.sideMenu_repeatInductionToggleSwtich);

                    // Defaults to on when never stored.
                    boolean repeatInduction = prefs.getBoolean(PrefKeys.Repeat_Induction,true);
                    repeatInductionSwitch.setChecked(repeatInduction);
                    repeatInductionSwitch.setTextOn(Strings.offLabel.toUpperCase());
                    repeatInductionSwitch.setTextOff(Strings.onLabel.toUpperCase());
                    repeatInductionSwitch.setSwitchTypeface(mediumTypeface);
                    // The attempted state goes to toggleRepeatInduction, which either applies it
                    // to the switch or reverts it.
                    repeatInductionSwitch.setOnChangeAttemptListener(new MySwitch.OnChangeAttemptListener() {
                        @Override
                        public void onChangeAttempt(boolean isChecked) {
                            toggleRepeatInduction(isChecked);
                        }
                    });

                    int playCount = this.host.getActivity().getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.Voice_loop, 1);

                    // Example: a stored count of 1 hides the footer, while 2, 3 or loop (-1) show
                    // it.
                    repeatInductionLayout.setVisibility((playCount <= 1 && playCount != -1) ? View.GONE : View.VISIBLE);

                    // Strings.lastSelectedIndex 0 hides the footer whatever the count.
                    if(Strings.lastSelectedIndex == 0)
                    {
                        repeatInductionLayout.setVisibility(View.GONE);
                    }
                }

                sideMenuList.addFooterView(footerView, null, false);
            }

            // getView builds every row itself and getCount reads the field lists, so the adapter
            // holds no items and its resource id is never inflated.
            adapter = new SideMenuAdapter(this.host.getActivity(), 0);
            sideMenuList.setAdapter(adapter);

            sideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Log.d("CustomViewBehind", "CVB_LOG: Item Clicked = " + position);

                    // Stored before any check, so dialog answers opened by this click later index
                    // the same row.
                    selectedIndex = position;

                    HomeActivity homeActivity = (HomeActivity)CustomViewBehind.this.host.getActivity();
                    ListenFragment audioPlayer  = homeActivity.listenFragment;
                    SharedPreferences prefs = CustomViewBehind.this.host.getActivity().getPreferences(Context.MODE_PRIVATE);
                    boolean isPro = prefs.getBoolean(PrefKeys.purchasedProKey, false);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Delay list. While a session has progressed, a confirm dialog opens unless
                    // one tagged "100" is already shown. In that case the click only refreshes and
                    // keeps the menu open.
                    if (menuType == 11) {

                        if (!isPro)
                        {
                            AppHelper.logAnalyticsEvent(homeActivity, "settings_delay_ending_opened_unlock_popup");
                            showUnlockPopup(homeActivity);
                            return;
                        }

                        AppHelper.logAnalyticsEvent(homeActivity, "settings_delay_ending_changed");

                        if(audioPlayer.hasProgressed())
                        {
                            if(CustomViewBehind.this.host.getParentFragmentManager().findFragmentByTag("100") == null)
                            {
                                new ChoiceDialogFragment(CustomViewBehind.this,Strings.delayEndingChangeMessage,PrefKeys.enableFbValue,false).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                                return;
                            }
                        }
                        else
                        {
                            if(prefs.getInt(PrefKeys.Voice_loop, 1) == -1)// play count is set to loop
                            {
                                new ChoiceDialogFragment(CustomViewBehind.this,Strings.delayEndingLoopWarning,PrefKeys.discountPopupValue,true).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                                return;
                            }
                            else
                            {
                                if(durations.get(position) == -1)//just show time picker dialog
                                {
                                    // Unlike the confirm answers in onPositive, no selectedValue
                                    // code is assigned before this picker shows.
                                    timePickerDialog = new HoursPickerDialog();
                                    timePickerDialog.setValueChangeListener(CustomViewBehind.this);
                                    timePickerDialog.show(CustomViewBehind.this.host.getParentFragmentManager(), "time picker");
                                }
                                else//Change delay ending and restart audio
                                {
                                    editor.putInt(PrefKeys.Background_Delay_picker,0);//set it back to default value for any further picker dialog use
                                    editor.putInt(PrefKeys.Background_Delay, durations.get(position));
                                    editor.putString(PrefKeys.Background_Delay_Name, labels.get(position));
                                    editor.apply();
                                    // Nothing has progressed yet, so the new delay applies through
                                    // a restart.
                                    audioPlayer.restartAudio();
                                }
                            }
                        }
                    }
                    else if (menuType == 12) {

                        if (!isPro) {
                            AppHelper.logAnalyticsEvent(homeActivity, "settings_multi_induction_opened_unlock_popup");
                            showUnlockPopup(homeActivity);
                            return;
                        }
                        else
                        {
                            if(audioPlayer.hasProgressed())
                            {
                                // The positive answer with unlockShowOnStartupValue saves the
                                // induction at the row held in selectedIndex.
                                new ChoiceDialogFragment(CustomViewBehind.this,Strings.inductionChangeMessage,PrefKeys.unlockShowOnStartupValue,false).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                                return;
                            }
                            else
                            {
                                editor.putString(PrefKeys.Induction_MUSIC,inductionNames.get(position));
                                editor.putString(PrefKeys.induction_val,inductionValues.get(position));
                                editor.apply();
                                audioPlayer.initAudio();
                            }
                        }
                    }
                    else if (menuType == 13) {

                        if (!isPro) {
                            AppHelper.logAnalyticsEvent(homeActivity, "settings_play_count_opened_unlock_popup");
                            showUnlockPopup(homeActivity);
                            return;
                        }

                        AppHelper.logAnalyticsEvent(homeActivity, "settings_play_count_changed");

                        // A play count change after progress waits for the coloredIconsValue
                        // answer, which also clears awaken and the delay when loop was picked.
                        if(audioPlayer.hasProgressed())
                        {
                            new ChoiceDialogFragment(CustomViewBehind.this,Strings.playCountChangeMessage,PrefKeys.coloredIconsValue,false).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                            return;
                        }

                        int selectedPlayCount = playCounts.get(position);

                        // Loop may clear awaken and the delay, so it goes through
                        // confirmPlayCountChange.
                        if(selectedPlayCount == -1)
                        {
                            confirmPlayCountChange();
                            return;
                        }
                        else
                        {
                            if(audioPlayer.hasProgressed())
                            {
                                new ChoiceDialogFragment(CustomViewBehind.this,Strings.playCountChangeMessage,PrefKeys.coloredIconsValue,false).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                                return;
                            }
                            else
                            {
                                editor.putInt(PrefKeys.Voice_loop, selectedPlayCount);
                                editor.apply();
                                // Cleared so the restart reloads the new count.
                                audioPlayer.loopCountLoaded = false;
                                audioPlayer.restartAudio();
                            }
                        }
                    }
                    else if (menuType == 14) {

                        Log.d("CustomViewBehind", "Awaken: Index = " + position);

                        if (!isPro)
                        {
                            AppHelper.logAnalyticsEvent(homeActivity, "settings_awaken_end_opened_unlock_popup");
                            showUnlockPopup(homeActivity);
                            return;
                        }

                        AppHelper.logAnalyticsEvent(homeActivity, "settings_awaken_end_changed");

                        if(audioPlayer.hasProgressed())
                        {
                            if(CustomViewBehind.this.host.getParentFragmentManager().findFragmentByTag("100") == null)
                            {
                                new ChoiceDialogFragment(CustomViewBehind.this,Strings.genericSettingChangeMessage,PrefKeys.awakenAfterEndingValue,false).show(CustomViewBehind.this.host.getParentFragmentManager(), "100");
                                return;
                            }
                        }
                        else
                        {
                            // Row 0 holds the switch and writes nothing, yet audio still restarts.
                            // Rows 1 and 2 choose awaken before or after the delay.
                            if(position == 1)
                            {
                                editor.putBoolean(PrefKeys.awakenAfterEndingKey, false);
                            }
                            else if(position == 2)
                            {
                                editor.putBoolean(PrefKeys.awakenAfterEndingKey, true);
                            }

                            editor.apply();
                            audioPlayer.restartAudio();
                        }
                    }

                    adapter.notifyDataSetChanged();

                    // Closing rules: 13 first updates the footer; 10, 11 and 13 stay open and only
                    // refresh with onToggle(false). Others close with onToggle(true) and return.
                    if (CustomViewBehind.this.toggleListener != null) {

                        if (menuType == 13) {
                            // Same footer rule as resetToDefaultSetting: counts of 1 or below hide
                            // it, except loop.
                            int selectedRepeatInductionIndex = playCounts.get(position);
                            footerView.setVisibility((selectedRepeatInductionIndex <= 1 && selectedRepeatInductionIndex != -1) ? View.INVISIBLE : View.VISIBLE);

                            if(Strings.lastSelectedIndex == 0)
                            {
                                footerView.setVisibility(View.INVISIBLE);
                            }
                        } else if (menuType != 10 && menuType != 11) {
                            CustomViewBehind.this.toggleListener.onToggle(true);
                            return;
                        }

                        CustomViewBehind.this.toggleListener.onToggle(false);
                    }
                }
            });
        }
    }

    // Stops the preview playback and its timers once this view is hidden.
    void stopPreviewWhenHidden(int visibility) {
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            if (backgroundPlayer != null && backgroundPlayer.isPlaying()) {
                Log.d("CustomViewBehind", "WHEEL1: Player Stopped ");
                backgroundPlayer.stop();
            }

            if (progressTimer != null) {
                progressTimer.cancel();
                // Reset so that the next wheel starts from 0.
                progress = 0;
            }

            if (fadeInTimer != null)
                fadeInTimer.cancel();

            if (fadeOutTimer != null)
                fadeOutTimer.cancel();

            // The redraw rebinds the playing row in its stopped state.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The transformer gets the upper view's open fraction, so setCustomViewAbove must come
        // before drawing with a transformer. save and restore keep its changes off any later
        // drawing.
        if (canvasTransformer != null) {
            canvas.save();
            canvasTransformer.transform(canvas, customViewAbove.getPercentOpen());
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // Both children share one box at the origin, and only visibility and scroll separate them.
        // Example: 1080 wide with an offset of 200 gives 880.
        content.layout(0, 0, width - widthOffset, height);
        if (secondaryContent != null)
            secondaryContent.layout(0, 0, width - widthOffset, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // A non-negative child size makes getChildMeasureSpec return an exact spec, so both
        // children measure to width minus widthOffset whatever the parent's mode.
        int contentWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, width - widthOffset);
        int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, height);
        content.measure(contentWidthSpec, contentHeightSpec);
        if (secondaryContent != null)
            secondaryContent.measure(contentWidthSpec, contentHeightSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // This also fires when an ancestor's visibility changes, and any hidden state stops the
        // preview.
        super.onVisibilityChanged(changedView, visibility);
        stopPreviewWhenHidden(visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The window being hidden, for example when the activity leaves the screen, also stops the
        // preview.
        super.onWindowVisibilityChanged(visibility);
        stopPreviewWhenHidden(visibility);
    }


    /**
     * Draw fade.
     *
     * @param canvas the canvas
     * @param percenOpen the percen open
     */
    public void drawFade(View view,Canvas canvas, float percenOpen) {
        if (!fadeEnabled) return;
        // Alpha shrinks as the view opens. Example: fadeDegree 0.5 and percenOpen 0.4 give
        // 0.5·255·0.6 = 76 after truncation.
        final int alpha = (int) (fadeDegree * 255 * Math.abs(1 - percenOpen));
        fadePaint.setColor(Color.argb(alpha, 0, 0, 0));
        int left=0;
        int right=0;
        // The dimmed band is the panel's area beside the given view. Mode 2 dims both sides,
        // drawing the left band first.
        if (mode == 0) {
            left = view.getLeft() - getBehindWidth();
            right = view.getLeft();
        } else if (mode == 1) {
            left = view.getRight();
            right = view.getRight()+ getBehindWidth();
        } else if (mode == 2) {
            canvas.drawRect(view.getLeft() - getBehindWidth(), 0,
                    view.getLeft(), getHeight(), fadePaint);
            left = view.getRight();
            right = view.getRight() + getBehindWidth();
        }
        canvas.drawRect(left, 0, right, getHeight(), fadePaint);
    }

    /**
     * Draw the selector.
     *
     * @param canvas the canvas
     * @param percenOpen the percen open
     */
    public void drawSelector(View currentContent,Canvas canvas, float percenOpen) {
        if (!selectorEnabled) return;
        if (selectorBitmap == null || selectedView == null) return;
        // Only a view tagged by setSelectedView is drawn, so a view whose tag was cleared or
        // replaced is skipped.
        String tag = (String)selectedView.getTag(R.id.selected_view);
        if (!tag.equals("CustomViewBehindSelectedView")) return;
        canvas.save();
        int left, top, right;
        // The bitmap is revealed in proportion to openness: a width of 40 at 0.5 open shows 20 px.
        int offset = (int) (selectorBitmap.getWidth() * percenOpen);
        top = getSelectorTop();
        // Mode 0 clips to a band ending at the view's left edge and draws from the band's left
        // end. Mode 1 anchors the bitmap to the band's right end. Mode 2 draws nothing.
        if (mode == 0) {
            right = currentContent.getLeft();
            left = right - offset;
            canvas.clipRect(left, 0, right, getHeight());
            canvas.drawBitmap(selectorBitmap, left, top, null);
        } else if (mode == 1) {
            left=currentContent.getRight();
            right = left + offset;
            canvas.clipRect(left, 0, right, getHeight());
            canvas.drawBitmap(selectorBitmap, right - selectorBitmap.getWidth(), top, null);
        }
        canvas.restore();
    }

    /**
     * Draw the shadow.
     *
     * @param canvas the canvas
     */
    public void drawShadow(View view, Canvas canvas) {
        if (shadowDrawable == null || shadowWidth <= 0) return;
        int left=0;
        // The shadow sits just outside the view's edge on the panel side. Mode 2 also draws the
        // secondary shadow on the right edge when one is set.
        if (mode == 0) {
            left = view.getLeft() - shadowWidth;
        } else if (mode == 1) {
            left=view.getRight();
        } else if (mode == 2) {
            if (secondaryShadowDrawable != null) {
                int right = view.getRight();
                secondaryShadowDrawable.setBounds(right, 0, right + shadowWidth, getHeight());
                secondaryShadowDrawable.draw(canvas);
            }
            left = view.getLeft() - shadowWidth;
        }
        shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
        shadowDrawable.draw(canvas);
    }

    /**
     * Sets the bounding rect for the selected view.
     *
     * @return the selector top
     */
    private int getSelectorTop() {
        int y = selectedView.getTop();
        // Centres the bitmap on the row: top 200, height 60 and a bitmap 20 high give 220.
        y += (selectedView.getHeight() - selectorBitmap.getHeight()) / 2;
        return y;
    }

    /**
     * On scroll.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // With a transformer set, every scroll forces a redraw so dispatchDraw applies it again.
        if (canvasTransformer != null) {
            invalidate();
        }
    }

    /**
     * On touch event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !childrenEnabled;
    }

    /**
     * On intercept touch event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !childrenEnabled;
    }

    /**
     * Sets the canvas transformer.
     *
     * @param t the new canvas transformer
     */
    public void setCanvasTransformer(SideMenu.CanvasTransformer t) {
        canvasTransformer = t;
    }

    /**
     * Sets the children enabled.
     *
     * @param enabled true if the children menu_screen_view are enabled
     */
    public void setChildrenEnabled(boolean enabled) {
        childrenEnabled = enabled;
    }

    /**
     * Sets the custom view above.
     *
     * @param cva the new custom view above
     */
    public void setCustomViewAbove(ViewAbove cva) {
        customViewAbove = cva;
    }

    /**
     * Sets the fade degree.
     *
     * @param degree the new fade degree
     */
    public void setFadeDegree(float degree) {
        // Out-of-range values throw IllegalStateException instead of being clamped.
        if (degree > 1.0f || degree < 0.0f)
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        this.fadeDegree = degree;
    }

    /**
     * Sets the fade enabled.
     *
     * @param b true to enable the fade
     */
    public void setFadeEnabled(boolean b) {
        fadeEnabled = b;
    }

    /**
     * Sets the margin threshold.
     *
     * @param marginThreshold the margin threshold for touch events
     */
    public void setMarginThreshold(int marginThreshold) {
        this.marginThreshold = marginThreshold;
    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    public void setMode(int mode) {
        // The single-panel modes show the primary content and hide the secondary. Mode 2 leaves
        // both for onContentScrolled to set.
        if (mode == 0 || mode == 1) {
            if (content != null)
                content.setVisibility(VISIBLE);
            if (secondaryContent != null)
                secondaryContent.setVisibility(INVISIBLE);
        }
        this.mode = mode;
    }

    /**
     * Sets the scroll scale.
     *
     * @param scrollScale the new scroll scale
     */
    public void setScrollScale(float scrollScale) {
        this.scrollScale = scrollScale;
    }

    /**
     * Sets the secondary (right) content.
     *
     * @param v the new secondary content
     */
    public void setSecondaryContent(View v) {
        // The previous secondary child is removed before the new one is added.
        if (secondaryContent != null)
            removeView(secondaryContent);
        secondaryContent = v;
        addView(secondaryContent);
    }

    /**
     * Sets the secondary shadow drawable.
     *
     * @param shadow the new secondary shadow drawable
     */
    public void setSecondaryShadowDrawable(Drawable shadow) {
        this.secondaryShadowDrawable = shadow;
        invalidate();
    }

    /**
     * Sets the selected view.
     *
     * @param v the new selected view
     */
    public void setSelectedView(View v) {
        // The old view's tag is cleared first, so drawSelector stops drawing it even when v is
        // rejected. Only a view with a parent is accepted.
        if (selectedView != null) {
            selectedView.setTag(R.id.selected_view, null);
            selectedView = null;
        }
        if (v != null && v.getParent() != null) {
            selectedView = v;
            selectedView.setTag(R.id.selected_view, "CustomViewBehindSelectedView");
            invalidate();
        }
    }

    /**
     * Sets the selector bitmap.
     *
     * @param b the new selector bitmap
     */
    public void setSelectorBitmap(Bitmap b) {
        selectorBitmap = b;
        // Refreshes the drawable state; drawing picks up the new bitmap on the next pass.
        refreshDrawableState();
    }

    /**
     * Sets the selector enabled.
     *
     * @param b true to enable the selector
     */
    public void setSelectorEnabled(boolean b) {
        selectorEnabled = b;
    }

    /**
     * Sets the shadow drawable.
     *
     * @param shadow the new shadow drawable
     */
    public void setShadowDrawable(Drawable shadow) {
        this.shadowDrawable = shadow;
        invalidate();
    }

    /**
     * Sets the shadow width.
     *
     * @param width the new shadow width
     */
    public void setShadowWidth(int width) {
        this.shadowWidth = width;
        invalidate();
    }

    /**
     * Sets the touch mode.
     *
     * @param touchMode the new touch mode
     */
    public void setTouchMode(int touchMode) {
        this.touchMode = touchMode;
    }

    /**
     * Sets the width offset.
     *
     * @param widthOffset the new width offset
     */
    public void setWidthOffset(int widthOffset) {
        this.widthOffset = widthOffset;
        // Requests a new measure and layout so the children take the new width.
        requestLayout();
    }


    @Override
    public void onSlide(SwipeRevealLayout view, float slideOffset) {

    }

    @Override
    public void onOpened(SwipeRevealLayout view) {
        Log.d("CustomViewBehind","CVB_LOG: On Opened");
    }

    @Override
    public void onClosed(SwipeRevealLayout view) {
        Log.d("CustomViewBehind","CVB_LOG: On Closed");

            // Closing a swipe row while a preview plays requests a stop, and the redraw lets the
            // playing row's getView carry it out.
            if (backgroundPlayer != null && backgroundPlayer.isPlaying()) {
                stopPlayback = true;
                adapter.notifyDataSetChanged();

            }

    }


    /**
     * Handles the confirm answer of every ChoiceDialogFragment this view opens. rejectedIndex is
     * the code passed when that dialog was built, and it picks the branch. Branches that index a
     * list use the field selectedIndex, so they depend on the row stored by the last item click.
     * Every branch except the loop confirmation ends by refreshing the rows. The adapter is redrawn
     * only when value is true.
     */
    @Override
    public void onPositive(boolean value, int rejectedIndex)
    {

        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;
        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(rejectedIndex == PrefKeys.enableFbValue)
        {

            // Confirms a delay change after the session progressed, with the row taken from
            // selectedIndex.
            int selectedDuration = durations.get(selectedIndex);

            if(selectedDuration != -1)
            {
                editor.putInt(PrefKeys.Background_Delay, durations.get(selectedIndex));
                editor.putString(PrefKeys.Background_Delay_Name, labels.get(selectedIndex));
                int voiceLoop = prefs.getInt(PrefKeys.Voice_loop, 1);
                if(voiceLoop == -1)//if selected is loop
                {
                    audioPlayer.loopCountLoaded = false;
                    editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
                }
                editor.apply();
                audioPlayer.initAudio();
            }
            else
            {
                // The hours row opens the picker tagged with this code, so onValueChange also sets
                // loop back to 1.
                timePickerDialog = new HoursPickerDialog();
                timePickerDialog.setValueChangeListener(CustomViewBehind.this);
                timePickerDialog.show(host.getParentFragmentManager(), "time picker");
                timePickerDialog.selectedValue = PrefKeys.enableFbValue;
            }
        }
        else if(rejectedIndex == PrefKeys.unlockShowOnStartupValue)
        {
            editor.putString(PrefKeys.Induction_MUSIC,inductionNames.get(selectedIndex));
            editor.putString(PrefKeys.induction_val,inductionValues.get(selectedIndex));
            editor.apply();
            audioPlayer.initAudio();
        }
        else if(rejectedIndex == PrefKeys.coloredIconsValue)//change play count; looping also resets the delay
        {

            // This local shadows the row field and holds the count. footerView is the
            // repeat-induction footer built for this menu.
            int selectedIndex = playCounts.get(this.selectedIndex);

            editor.putInt(PrefKeys.Voice_loop, selectedIndex);

            // A count of 1 hides the footer, while 2, 3 or loop show it.
            footerView.setVisibility((selectedIndex <= 1 && selectedIndex != -1) ? View.INVISIBLE : View.VISIBLE);

            if(selectedIndex == -1)
            {
                editor.putBoolean(PrefKeys.Awaken_on,false);
                editor.putInt(PrefKeys.Background_Delay,durations.get(0));
                editor.putString(PrefKeys.Background_Delay_Name,labels.get(0));
            }

            editor.apply();

            audioPlayer.loopCountLoaded = false;
            audioPlayer.initAudio();
        }
        else if(rejectedIndex == PrefKeys.discountShowOnValue)
        {
            // resetToDefaultSetting already redraws and calls onToggle(false), so the return skips
            // the shared ending.
            resetToDefaultSetting();
            return;
        }
        else if(rejectedIndex == PrefKeys.discountPopupValue)//selecting a delay while play count is set to loop
        {

            int selectedDuration = durations.get(selectedIndex);

            if(selectedDuration != -1)
            {
                editor.putInt(PrefKeys.Background_Delay, durations.get(selectedIndex));
                editor.putString(PrefKeys.Background_Delay_Name, labels.get(selectedIndex));
                audioPlayer.loopCountLoaded = false;
                editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
                editor.apply();
                audioPlayer.initAudio();
            }
            else
            {
                timePickerDialog = new HoursPickerDialog();
                timePickerDialog.setValueChangeListener(CustomViewBehind.this);
                timePickerDialog.show(host.getParentFragmentManager(), "time picker");
                timePickerDialog.selectedValue = PrefKeys.discountPopupValue;
            }
        }
        else if(rejectedIndex == PrefKeys.instructionLinkValue)
        {

            Log.d("CustomViewBehind", "Awaken: Is Yes? " + value);

            // Saves whatever state the switch shows now. setChecked with the same value leaves it
            // as it is.
            boolean newValue = repeatInductionSwitch.isChecked();
            repeatInductionSwitch.setChecked(newValue);

            editor.putBoolean(PrefKeys.Repeat_Induction, newValue);
            editor.apply();
            audioPlayer.initAudio();
        }
        else if(rejectedIndex == PrefKeys.unlockPopupValue)
        {
            audioPlayer.initAudio();

            // The preview for pendingIndex starts when the adapter next binds that row, and the
            // redraw below runs only when value is true.
            startPlayback = true;
            playingIndex = pendingIndex;
        }
        else if(rejectedIndex == PrefKeys.awakenAfterEndingValue)
        {
            // Same mapping as the awaken click: row 1 is before the delay, row 2 after, and row 0
            // writes nothing.
            if(selectedIndex == 1)
            {
                editor.putBoolean(PrefKeys.awakenAfterEndingKey, false);
            }
            else if(selectedIndex == 2)
            {
                editor.putBoolean(PrefKeys.awakenAfterEndingKey, true);
            }

            editor.apply();
            audioPlayer.initAudio();
        }
        else if(rejectedIndex == PrefKeys.sharingStripEveryValue)
        {
            Boolean awakenOn = prefs.getBoolean(PrefKeys.Awaken_on,true);

            Log.d("CustomViewBehind", "Awaken: selected switch " + awakenOn);

            // Flips the stored setting instead of using the switch's attempted state.
            editor.putBoolean(PrefKeys.Awaken_on,!awakenOn);

            int voiceLoop = prefs.getInt(PrefKeys.Voice_loop, 1);
            if(voiceLoop == -1)//if selected is loop
            {
                audioPlayer.loopCountLoaded = false;
                editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
            }

            editor.apply();
            audioPlayer.initAudio();

            host.refreshAdapter();
        }
        else if(rejectedIndex == PrefKeys.shareSwitchValue)
        {
            Log.d("CustomViewBehind", "Awaken: Audio Loop ");
            Boolean awakenOn = prefs.getBoolean(PrefKeys.Awaken_on,true);

            editor.putBoolean(PrefKeys.Awaken_on,!awakenOn);
            editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
            editor.apply();
            audioPlayer.loopCountLoaded = false;
            audioPlayer.initAudio();
            host.refreshAdapter();
        }

        if (toggleListener != null) toggleListener.onToggle(false);

        if(value)
        {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Handles a cancelled confirm dialog. For both awaken codes the rows redraw, so row 0 resets
     * the switch from the unchanged preference. For the repeat-induction code the switch is
     * inverted from its current state. Other codes change nothing.
     */
    @Override
    public void onNegative(boolean value, int rejectedIndex) {

        if(rejectedIndex == PrefKeys.sharingStripEveryValue || rejectedIndex == PrefKeys.shareSwitchValue) {

            Log.d("CustomViewBehind", "Awaken: selected switch Cancel" + value);

            adapter.notifyDataSetChanged();
        }
        else if(rejectedIndex == PrefKeys.instructionLinkValue)
        {
            boolean newValue = !repeatInductionSwitch.isChecked();
            repeatInductionSwitch.setChecked(newValue);
        }
    }


    /**
     * Receives the hours picker result. The picked value is stored on its own, and the delay
     * becomes the last durations entry (-1) with its label. The dialog code then decides the
     * reload: enableFbValue sets loop back to 1 only if loop was set, discountPopupValue always
     * sets it to 1, and both reinitialise. Any other code restarts audio.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        final int value = picker.getValue();
        SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);
        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        ListenFragment audioPlayer  = homeActivity.listenFragment;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PrefKeys.Background_Delay_picker, value);
        // Example: six entries give index 5, so -1 and the hours label are stored.
        editor.putInt(PrefKeys.Background_Delay, durations.get(durations.size() - 1));
        editor.putString(PrefKeys.Background_Delay_Name, labels.get(durations.size() - 1));
        editor.apply();

        if(timePickerDialog.selectedValue == PrefKeys.enableFbValue)
        {
            // Cleared so that a later picker shown without a code takes the restart branch.
            timePickerDialog.selectedValue = 0;
            int voiceLoop = prefs.getInt(PrefKeys.Voice_loop, 1);

            if(voiceLoop == -1)//if selected is loop
            {
                audioPlayer.loopCountLoaded = false;
                editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
                editor.apply();
            }
            audioPlayer.initAudio();
        }
        else if(timePickerDialog.selectedValue == PrefKeys.discountPopupValue)
        {
            timePickerDialog.selectedValue = 0;

            audioPlayer.loopCountLoaded = false;
            editor.putInt(PrefKeys.Voice_loop, 1);//set loop to 1
            editor.apply();
            audioPlayer.initAudio();
        }
        else
        {
            audioPlayer.restartAudio();
        }

        adapter.notifyDataSetChanged();

        if (toggleListener != null) toggleListener.onToggle(false);

    }


    /**
     * Builds rows for the current menuType directly from the field lists and preferences. getItem
     * and getItemId carry no data.
     */
    private class SideMenuAdapter extends ArrayAdapter {

        Typeface typeface;

        public SideMenuAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount()
        {
            // Counts follow the lists built for each menu type. Menu 14 has three fixed rows
            // (switch, before delay, after delay), and unknown types give an empty list.
            if(menuType == 10)
            {
                return bgMusicNames.size();
            }
            else if(menuType == 11)
            {
                return labels.size();
            }
            else if(menuType == 13)
            {
                return playCounts.size();
            }
            else if(menuType == 12)
            {
                return inductionNames.size();
            }
            else if(menuType == 14)
            {
                return 3;
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View rowView = null;
            ItemViewHolder itemViewHolder = null;

            // A new row gets the swipe layout and a holder for menu 10, and the plain layout
            // otherwise. Recycled rows take the holder back from their tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) host.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (menuType == 10) {

                    rowView = inflater.inflate(R.layout.layout_side_menu_item_swipe, null);

                    itemViewHolder = new ItemViewHolder();
                    itemViewHolder.swipeLayout = (SwipeRevealLayout) rowView
                            .findViewById(R.id.swipe_layout);

                    itemViewHolder.frontLayout = rowView.findViewById(R.id.front_layout);

                    rowView.setTag(itemViewHolder);

                    itemViewHolder.swipeLayout.setSwipeListener(CustomViewBehind.this);
                }
                else {
                    rowView = inflater.inflate(R.layout.layout_side_menu_item, null);

                    if (typeface == null)
                        typeface = Typeface.createFromAsset(host.getActivity().getAssets(), "HelveticaNeueLTStd-Roman.otf");
                }
            }
            else
            {
                rowView = view;

                if (menuType == 10) {
                    itemViewHolder = (ItemViewHolder) view.getTag();
                }

            }

            String title = null;

            SharedPreferences prefs = host.getActivity().getPreferences(Context.MODE_PRIVATE);

            TextView textView = rowView.findViewById(R.id.side_menu_item_title);
            // Menu 10 never loads the typeface, so for its rows this passes null.
            textView.setTypeface(typeface);

            ImageView imageView = rowView.findViewById(R.id.side_menu_item_checkView);
            // Any row bound at position 0 replaces the field, so it follows the current view of
            // that row.
            if (i == 0) awakenSwitch = rowView.findViewById(R.id.sideMenu_awakenswitch);

            final ImageView playStopButton = rowView.findViewById(R.id.bg_progress_playstop_button);
            final ProgressWheel wheel = rowView.findViewById(R.id.bg_progress_wheel);


            if (menuType == 10)
            {
                // Binding by position string lets swipeHelper restore each row's open state as
                // views are recycled. "0" is the locked None row.
                swipeHelper.bind(itemViewHolder.swipeLayout, "" + i);

                // onBgMusicItemClick reads the position back from this tag.
                itemViewHolder.frontLayout.setTag(i);

                itemViewHolder.frontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBgMusicItemClick(v);

                    }
                });

                title = bgMusicNames.get(i);
                textView.setText(title);

                // Defaults to the first real track when nothing is stored.
                String selectedMusicTrack = host.getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle);

                playStopButton.setVisibility(View.VISIBLE);

                // The None row has no preview controls and a fixed height.
                if (title.equals(Strings.noneLabel))
                {
                    ViewGroup.LayoutParams params = textView.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.bgMusicRowSize);
                    textView.setLayoutParams(params);
                    playStopButton.setVisibility(View.GONE);
                    wheel.setVisibility(View.GONE);
                }
                else
                {
                    // Only the row whose position equals playingIndex shows preview state; 0 means
                    // nothing is playing.
                    if(playingIndex > 0)
                    {
                        if(playingIndex == i)
                        {
                            try
                            {

                                Log.d("CustomViewBehind", "CVB_LOG: Child Index = " + i);

                                wheel.setVisibility(View.VISIBLE);

                                // A wheel below 1 resumes from the countdown's elapsed share, for
                                // example 45000 ms as 0.45, and then animates to 1. A wheel
                                // already full is hidden.
                                if(wheel.getProgress() < 1.0f)
                                {
                                    wheel.stopSpinning();
                                    wheel.setInstantProgress(progress/(float)100000);// progress wheel takes a 0 to 1 range
                                    wheel.setProgress(1.0f);
                                    wheel.setSpinSpeed(0.01f);
                                }
                                else
                                {
                                    wheel.stopSpinning();
                                    wheel.setVisibility(View.GONE);

                                    Log.d("CustomViewBehind", "WHEEL1: Wheel Stopped");

                                }

                                // Carries out a start request. It stops everything left from the
                                // previous run, resets the wheel and countdown, then loads this
                                // row's asset, loops it and fades it in.
                                if(startPlayback)
                                {
                                    startPlayback = false;

                                    if(backgroundPlayer != null)
                                    {
                                        backgroundPlayer.stop();
                                    }
                                    if(progressTimer != null)
                                        progressTimer.cancel();

                                    if(fadeInTimer != null)
                                        fadeInTimer.cancel();

                                    if(fadeOutTimer != null)
                                        fadeOutTimer.cancel();

                                    fadeOutStarted = false;
                                    wheel.setInstantProgress(0);
                                    wheel.setProgress(1.0f);
                                    wheel.setSpinSpeed(0.01f);
                                    progress = 0;
                                    // Restarts the 100 s countdown, which attachContent creates
                                    // only for menu 10, the only menu with these rows.
                                    progressTimer.start();

                                    Log.d("CustomViewBehind", "CVB_LOG: Progress started = " + i);
                                    Log.d("CustomViewBehind", "CVB_LOG: Starting Track = " + AppHelper.resolveProductId(title));

                                    backgroundPlayer.loadAsset(App.getContext(),AppHelper.resolveProductId(title));
                                    backgroundPlayer.setSource();
                                    backgroundPlayer.setLooping(true);
                                    fadeInBackgroundAudio();

                                    wheel.setCallback(new ProgressWheel.ProgressCallback() {
                                        @Override
                                        public void onProgressUpdate(float progress) {
                                        }
                                    });
                                }

                                if(stopPlayback)
                                {
                                    // Carries out a stop request. The check below then shows the
                                    // play state.
                                    stopPlayback = false;

                                    backgroundPlayer.stop();
                                    Log.d("CustomViewBehind", "CVB_LOG: Player Stop = " + AppHelper.resolveProductId(title));
                                }

                                // The button and wheel follow the player's state after the
                                // requests above. If nothing plays, the countdown is cancelled
                                // too.
                                if(backgroundPlayer.isPlaying())
                                {
                                    playStopButton.setImageResource(R.drawable.circle_stop);
                                    playStopButton.setTag(R.id.bg_progress_playstop_button,"stop");
                                }
                                else
                                {
                                    playStopButton.setImageResource(R.drawable.circle_play);
                                    playStopButton.setTag(R.id.bg_progress_playstop_button,"play");
                                    wheel.stopSpinning();
                                    wheel.setVisibility(View.GONE);
                                    progressTimer.cancel();
                                    backgroundPlayer.stop();

                                    Log.d("CustomViewBehind", "CVB_LOG: Is Stopped = " + i);

                                }

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            playStopButton.setImageResource(R.drawable.circle_play);
                            playStopButton.setTag(R.id.bg_progress_playstop_button,"play");
                            wheel.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        playStopButton.setImageResource(R.drawable.circle_play);
                        playStopButton.setTag(R.id.bg_progress_playstop_button,"play");
                        wheel.setVisibility(View.GONE);
                    }

                    // The untyped tag carries the position for clicks, while the keyed tag keeps
                    // play or stop separately.
                    playStopButton.setTag(i);

                    playStopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Log.d("CustomViewBehind", "CVB_LOG: Click ");

                            String tag = playStopButton.getTag(R.id.bg_progress_playstop_button).toString();

                            if(tag.equals("play"))
                            {
                                ServicePlayer servicePlayer = getServicePlayer();

                                // If the service's voice or background player is playing, the
                                // preview waits for the unlockPopupValue confirm and the position
                                // waits in pendingIndex.
                                if((servicePlayer.getVoicePlayer() != null && servicePlayer.getVoicePlayer().isPlaying()) || (servicePlayer.getBackgroundPlayer() != null && servicePlayer.getBackgroundPlayer().isPlaying()))
                                {
                                    pendingIndex = (int)v.getTag();

                                    new ChoiceDialogFragment(CustomViewBehind.this,Strings.previewSoundChangeMessage,PrefKeys.unlockPopupValue,false).show(host.getParentFragmentManager(), "100");
                                    return;
                                }
                                else
                                {
                                    playingIndex = (int)v.getTag();
                                    startPlayback = true;
                                }
                            }
                            else if(tag.equals("stop"))
                            {
                                stopPlayback = true;
                            }

                            // The request is carried out when getView binds the playing row.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // Unselected tracks return here, skipping the arrow image set at the end. The
                // selected track is highlighted and falls through.
                if(!selectedMusicTrack.equalsIgnoreCase(title))
                {
                    itemViewHolder.frontLayout.setBackgroundColor(getResources().getColor(R.color.SLIDE_MENU_BG_COLOR));
                    imageView.setVisibility(View.INVISIBLE);
                    return rowView;
                }
                else
                {
                    itemViewHolder.frontLayout.setBackgroundColor(Color.parseColor("#3384A4"));
                    imageView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (menuType == 11)
                {
                    title = labels.get(i);
                    textView.setText(title);

                    Integer selectedElementDuration = durations.get(i);
                    Integer selectedDuration = host.getActivity().getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.Background_Delay, 0);

                    // The detail text shows the picked hours only on the hours row, and only when
                    // that row is the stored delay.
                    if (selectedElementDuration.equals(selectedDuration) && selectedDuration.equals(-1))
                    {
                        TextView durationDetailTextView = rowView.findViewById(R.id.side_menu_item_detail);
                        durationDetailTextView.setVisibility(View.VISIBLE);
                        String label = AppHelper.getLabelForIndex(prefs.getInt(PrefKeys.Background_Delay_picker, 0));
                        durationDetailTextView.setText(label);
                    }
                    else
                    {
                        TextView durationDetailTextView = rowView.findViewById(R.id.side_menu_item_detail);
                        durationDetailTextView.setVisibility(View.GONE);
                    }

                    // Highlights the row whose duration matches the stored one. Example: a stored
                    // 600 highlights the 600 row, and a missing value (0) highlights None.
                    if(selectedElementDuration.equals(selectedDuration))
                    {
                        rowView.setBackgroundColor(Color.parseColor("#15ffffff"));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    // Menus 11, 12 and 13 return before the arrow image is set at the end.
                    return rowView;
                }
                else if (menuType == 12)
                {
                    title = inductionNames.get(i);
                    textView.setText(title);

                    String selectedTitle = host.getActivity().getPreferences(Context.MODE_PRIVATE).getString(PrefKeys.Induction_MUSIC, Strings.tensionReleaseTitle);

                    if(selectedTitle.equalsIgnoreCase(title))
                    {
                        rowView.setBackgroundColor(Color.parseColor("#25ffffff"));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    return rowView;
                }
                else if (menuType == 13)
                {
                    Integer playCount = playCounts.get(i);

                    if(playCount == -1)
                    {
                        title = Strings.loopLabel;
                        textView.setText(title);
                    }
                    else if(playCount == 1)
                    {
                        title = Strings.oneValue;
                        textView.setText(title);
                    }
                    else if(playCount == 2)
                    {
                        title = Strings.twoValue;
                        textView.setText(title);
                    }
                    else if(playCount == 3)
                    {
                        title = Strings.threeValue;
                        textView.setText(title);
                    }

                    Integer selectedPlayCount = host.getActivity().getPreferences(Context.MODE_PRIVATE).getInt(PrefKeys.Voice_loop, 1);

                    // With nothing stored, the default of 1 highlights the 1 row.
                    if(playCount.equals(selectedPlayCount))//set color accordingly
                    {
                        rowView.setBackgroundColor(Color.parseColor("#15ffffff"));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    return rowView;
                }
                else if (menuType == 14) {

                    // False selects row 1 (awaken before the delay).
                    Boolean awakenAfterEnding = host.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(PrefKeys.awakenAfterEndingKey,false);

                    TextView detailTextView = rowView.findViewById(R.id.sideMenu_detail_textView);

                    // Clickable, colour and visibility are reset on every bind because rows are
                    // recycled between positions.
                    rowView.setClickable(false);
                    textView.setTextColor(Color.WHITE);
                    textView.setVisibility(View.VISIBLE);
                    detailTextView.setVisibility(View.GONE);

                    if (i == 0) {

                        rowView.setClickable(true);

                        textView.setText(Strings.awakenAtEndLabel);

                        awakenSwitch.setChecked(prefs.getBoolean(PrefKeys.Awaken_on,true));
                        awakenSwitch.setTextOn(Strings.offLabel.toUpperCase());
                        awakenSwitch.setTextOff(Strings.onLabel.toUpperCase());
                        awakenSwitch.setVisibility(View.VISIBLE);
                        awakenSwitch.setSwitchTypeface(mediumTypeface);
                        awakenSwitch.setOnChangeAttemptListener(new MySwitch.OnChangeAttemptListener() {
                            @Override
                            public void onChangeAttempt(boolean isChecked) {

                                toggleAudioLoop(isChecked);

                            }
                        });

                        // Row 0 also carries the delay heading and fills the footer text to match
                        // the before or after choice.
                        detailTextView.setText(Strings.awakenAtEndDescription + "\n\n\n" + Strings.delayEndingHeading);
                        detailTextView.setVisibility(View.VISIBLE);

                        TextView footerViewTexView = footerView.findViewById(R.id.sideMenu_footerDescription);
                        footerViewTexView.setText(awakenAfterEnding ? Strings.awakenAfterDelayDescription : Strings.awakenBeforeDelayDescription);
                    }
                    else if (i == 1)
                    {
                        title = Strings.awakenBeforeDelayLabel;
                        textView.setText(title);
                    }
                    else if (i == 2)
                    {
                        title = Strings.awakenAfterDelayLabel;
                        textView.setText(title);
                    }

                    if((i == 1 && !awakenAfterEnding) || (i == 2 && awakenAfterEnding))//set color accordingly
                    {
                        rowView.setBackgroundColor(Color.parseColor("#15ffffff"));
                        imageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    // With awaken off, rows 1 and 2 show dimmed with the off arrow and no
                    // highlight. With it on, they fall through to the normal arrow. Row 0 returns
                    // here.
                    if(i == 1 || i == 2)
                    {
                        if(!prefs.getBoolean(PrefKeys.Awaken_on,true))
                        {
                            rowView.setClickable(true);
                            rowView.setBackgroundColor(Color.TRANSPARENT);
                            textView.setTextColor(Color.parseColor("#4295a6"));
                            imageView.setImageResource(R.drawable.side_menu_selection_arrow_off);
                            return rowView;
                        }
                    }
                    else
                    {
                        return rowView;
                    }
                }
                else
                {
                    return rowView;
                }
            }

            // Reached only by the selected track of menu 10 and by rows 1 and 2 of menu 14 while
            // awaken is on.
            imageView.setImageResource(R.drawable.side_menu_selection_arrow);

            return rowView;
        }
    }

    /**
     * Handles a tap on the front of a music row. Pro users get the track saved and the service's
     * background audio rebuilt, faded in when a session is active. Non-pro users get the unlock
     * screen.
     */
    void onBgMusicItemClick(View v) {

        int i = (int) v.getTag();

        Activity activity = host.getActivity();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        HomeActivity homeActivity = (HomeActivity)host.getActivity();
        boolean isPro = prefs.getBoolean(PrefKeys.purchasedProKey, false);
        ListenFragment audioPlayer  = homeActivity.listenFragment;

        Log.d("CVB_LOG: ", "" + i);

        if (isPro)
        {
            AppHelper.logAnalyticsEvent(homeActivity, "settings_bg_music_changed");
            editor.putString(PrefKeys.Background_MUSIC, bgMusicNames.get(i));
            editor.apply();

            boolean foregroundWasPlaying = false;

            // The service's old background player is released and dropped before
            // initBackgroundAudio runs, and whether it was playing is kept.
            if(getServicePlayer().getBackgroundPlayer() != null)
            {
                foregroundWasPlaying = getServicePlayer().getBackgroundPlayer().isPlaying();
                getServicePlayer().getBackgroundPlayer().release();
                getServicePlayer().setBackgroundPlayer(null);
            }

            audioPlayer.updateAudioUi();
            audioPlayer.initBackgroundAudio();
            boolean foregroundPlayerIsPlaying = false;

            try
            {
                // trackIndex is one-based here. A trackIndex of 0 throws, is caught, and leaves
                // the flag false.
                String title = audioPlayer.trackPaths[audioPlayer.trackIndex - 1];

                boolean primaryControllerPlaying = false;

                if(getServicePlayer().getVoicePlayer() != null)
                {
                    primaryControllerPlaying = getServicePlayer().getVoicePlayer().isPlaying();
                }

                // Grouped as: the current track is the induction, session or awaken file and the
                // voice player is playing; or the hypnotic player is playing.
                if(((title.equalsIgnoreCase(prefs.getString(PrefKeys.induction_val,PrefKeys.inductionAAudioFile)))
                        || title.equalsIgnoreCase(PrefKeys.hypnoticSessionAudioFile)
                        || title.equalsIgnoreCase(PrefKeys.awakenAudioFile))
                        && primaryControllerPlaying
                        || (getServicePlayer().getHypnoticPlayer() != null && getServicePlayer().getHypnoticPlayer().isPlaying()))
                {
                    foregroundPlayerIsPlaying = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Fades in if a countdown timer exists, a foreground track is playing, or the replaced
            // player was playing.
            if(audioPlayer.getPlayer().getCountdownTimer() != null || foregroundPlayerIsPlaying || foregroundWasPlaying)
            {
                audioPlayer.startBackgroundFadeIn();
            }

            adapter.notifyDataSetChanged();
        }
        else
        {
            AppHelper.logAnalyticsEvent(homeActivity, "settings_bg_music_opened_unlock_popup");
            showUnlockPopup(homeActivity);
        }
    }
}
