/*
 * Drives the listening screen of a session player: it builds a queue of voice tracks from saved
 * preferences, plays them one after another through the ServicePlayer held by the host activity,
 * and layers a looping background sound and a looping hypnotic sound under them. initAudio resets
 * players and timers and rebuilds trackPaths with trackIndex at 1, togglePlayPause starts or
 * pauses audio and arms a progress or countdown timer, and onPlaybackEnded loads the next voice
 * track or switches to a background-only countdown or to session end. Gains come from three seek
 * bars scaled into volumes, and the audio focus listener with fadeInDuck and fadeOutDuck ramps
 * those gains down and back up when focus is lost and regained. Elapsed, total and remaining times
 * are shared fields that Timer tasks update, mostly through the UI thread, and session end updates
 * counters in SharedPreferences that decide when the unlock screen or the share strip appears.
 */
package com.elneria.selfesteem;

import CustomComponents.AssetPlayer;
import CustomComponents.IndexedAssetPlayer;
import CustomComponents.LetterSpacingTextView;
import CustomComponents.ProgressWheel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.util.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Takes four callback roles at once: button clicks arrive in onClick, voice and awaken track ends
 * in onPlaybackEnded, slider moves in onProgressChanged, and the rewind confirmation dialog
 * answers through onPositive and onNegative. Player objects are reached through getPlayer, so this
 * fragment keeps UI state and counters while ServicePlayer keeps the players and timers.
 */
public class ListenFragment extends Fragment implements View.OnClickListener, AssetPlayer.PlaybackEndListener,
        SeekBar.OnSeekBarChangeListener, ChoiceDialogFragment.OnChoiceListener {

    private ImageButton playPauseButton;
    private ImageButton rewindButton;
    private TextView timerTextView;
    private TextView loopTextView;
    /**
     * spinnerWheel and innerSpinnerWheel show elapsed voice time as progress from 0 to 360;
     * animateSpinnerWheel is made visible only for the one-second fade that onSessionEnd plays.
     */
    private ProgressWheel spinnerWheel;
    private ProgressWheel innerSpinnerWheel;
    private ProgressWheel animateSpinnerWheel;
    HomeActivity activity;
    /**
     * totalDurationMs is the summed length of the voice queue (Integer.MAX_VALUE for endless
     * looping), elapsedMs grows by 500 on each progress tick, remainingMs is the background-only
     * time left after the voice queue, and loopCount is the number of induction and session
     * rounds, with -1 meaning endless.
     */
    private int totalDurationMs, elapsedMs, remainingMs, loopCount;
    /**
     * voiceMode is set true by initAudio and turns false when the voice queue finishes while
     * remainingMs is still positive; togglePlayPause then controls only the background and
     * hypnotic players.
     */
    private boolean voiceMode;
    /**
     * trackPaths is the queue built by initAudio and trackIndex is 1-based: trackPaths[trackIndex
     * - 1] is the track in the voice player and trackPaths[trackIndex] is the next one. Example:
     * with four paths and trackIndex 2, the second path plays and the third comes next.
     */
    public String[] trackPaths;
    public int trackIndex;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Latest gain written by the background and hypnotic fade timers, compared with the slider
     * target or with 0 to decide when a fade is finished.
     */
    private double backgroundFadeLevel = 0;
    private double hypnoticFadeLevel = 0;

    /**
     * Set by ProgressTask and CountdownTask just before starting a fade-out so later ticks do not
     * start a second one; cleared when the fade-out finishes, when its player is gone, or when the
     * matching fade-in starts.
     */
    private boolean hypnoticFading = false;
    private boolean backgroundFading = false;
    private SeekBar voiceSeekBar, backgroundSeekBar, hypnoticSeekBar;
    private ImageView hypnoticImageView;
    /**
     * Slid in and out by animateShareStrip; onClick and onStartTrackingTouch hide it whenever it
     * is visible.
     */
    public RelativeLayout shareStripLayout;

    private LetterSpacingTextView backgroundLabel;
    private LetterSpacingTextView hypnoticLabel;

    /**
     * Gains stored by captureAndApplyVolumes on each play or pause tap and put back by
     * restoreVolumes; each stays 0f until the first capture for its player.
     */
    private float savedVoiceVolume, savedBackgroundVolume, savedHypnoticVolume;
    /**
     * True for 1.5 seconds after onBoosterTouch opens the unlock screen, so a burst of touch
     * events on the locked slider opens it only once.
     */
    private boolean unlockPopupShown;

    /**
     * ducked marks that the focus listener faded running audio out on a transient loss and may
     * resume it on gain; focusLost marks that such a loss is pending. Both go through synchronized
     * accessors, so a read on one thread sees the latest write from another.
     */
    private boolean ducked, focusLost;
    public synchronized void setDucked(boolean ducking) { ducked = ducking; }
    public synchronized boolean getDucked() { return ducked; }
    public synchronized void setFocusLost(boolean lost) { focusLost = lost; }
    public synchronized boolean getFocusLost() { return focusLost; }
    /**
     * While false, the next initAudio reads loopCount from the Voice_loop preference and sets this
     * flag; later rebuilds keep the in-memory loopCount.
     */
    public boolean loopCountLoaded;
    /**
     * True while the separate awaken player started by startAwakenTrack runs; togglePlayPause then
     * pauses or resumes only that player, and onPlaybackEnded or initAudio clear it.
     */
    private boolean awakenActive;
    /**
     * When the fragment is shown again, updateAudioUi re-reads the background title, the purchase
     * state and the booster setting from preferences, so changes made while it was hidden appear.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateAudioUi();
        }
    }
    /**
     * When true, the start branch of togglePlayPause in voice mode does nothing, so the toggle
     * fired when a fade to silence ends after a permanent focus loss can only pause. onClick and a
     * focus gain clear it before toggling.
     */
    private boolean voicePaused;

    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Created on the thread that builds the fragment and used to post icon changes and
     * restartAudio from other threads; onDestroyView removes anything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * 1.0 normally and PrefKeys.duckVolumeLevel after a "can duck" loss; the background and
     * hypnotic fade timers multiply their in-between gains by it so a fade that runs during a duck
     * stays quiet.
     */
    private float duckLevel = 1.0f;
    private synchronized void setDuckLevel(float gain) { duckLevel = gain; }
    private synchronized float getDuckLevel() { return duckLevel; }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.layout_listen_fragment, container, false);
        // The preferences read later in this method, and the activity fonts, need an attached
        // HomeActivity; with none, preferences stays null.
        activity = (HomeActivity) getActivity();
        if (activity != null) {
            preferences = activity.getPreferences(Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
        }
        // Starting with focusLost false makes an AUDIOFOCUS_GAIN that arrives before any transient
        // loss return without resuming anything.
        setFocusLost(false);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            // Looked up once, when the listener object is built, and used only to give focus back
            // on a permanent loss.
            AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

            public void onAudioFocusChange(int focusChange) {

                // A transient loss fades every gain to 0 over duckFadeSeconds, and fadeOutDuck
                // calls togglePlayPause when such a fade to 0 ends, which pauses playback. ducked
                // is set only when something was playing, so a later gain resumes only what this
                // loss stopped.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    setFocusLost(true);
                    voicePaused = false;
                    Strings.logWarning("audio focus loss transient");
                    // Fade out while playing
                    try {
                        if (isPlaybackActive()) {
                            setDucked(true);
                            fadeOutDuck(0f,PrefKeys.duckFadeSeconds);
                        }
                        return;
                    } catch (NullPointerException npe) {
                        Strings.logWarning("npe audio focus exception");
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Return the volume to normal and resume if paused.
                    voicePaused = false;
                    Strings.logWarning("audio focus gain" + getDuckLevel());

                    // A gain that follows a "can duck" loss only restores volume. duckLevel equal
                    // to PrefKeys.duckVolumeLevel marks that case, and playback was never paused.
                    if (getDuckLevel() == PrefKeys.duckVolumeLevel) {
                        setDuckLevel(1f);
                        fadeInDuck(PrefKeys.duckVolumeLevel,PrefKeys.duckPartialFadeSeconds);
                        return;
                    }

                    // With no transient loss pending, for example after a permanent loss cleared
                    // focusLost, the gain leaves playback as it is.
                    if (!getFocusLost()) {
                        return;
                    }

                    // Resume playback
                    try {
                        // Resumes only when a transient loss paused running audio and nothing
                        // plays now. The players are muted and fadeInDuck is started from 0 before
                        // togglePlayPause restarts them, so they come back silent and the timer
                        // ramps them to the slider gains over duckFadeSeconds.
                        if ((getDucked()) && !isPlaybackActive()) {
                            Strings.logWarning("audio focus gain start");
                            muteAllPlayers();
                            fadeInDuck(0f,PrefKeys.duckFadeSeconds);
                            togglePlayPause();
                        }
                    } catch (NullPointerException npe) {
                        Strings.logWarning("npe audio focus exception");
                    }

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // A permanent loss clears ducked and focusLost so no later gain resumes
                    // playback by itself, sets voicePaused so the toggle at the end of the fade
                    // can only pause, and gives focus back before fading to silence.
                    setDucked(false);
                    setFocusLost(false);
                    Strings.logWarning("audio focus loss");
                    voicePaused = true;
                    mAudioManager.abandonAudioFocus(focusListener);
                    // Fade out to silence, which pauses playback
                    try {
                        fadeOutDuck(0f,PrefKeys.duckFadeSeconds);
                    } catch (NullPointerException npe) {
                        Strings.logWarning("npe audio focus");
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Recording duckVolumeLevel here lets the next gain tell a partial duck apart
                    // from a pause.
                    setDuckLevel(PrefKeys.duckVolumeLevel);
                    fadeOutDuck(PrefKeys.duckVolumeLevel,PrefKeys.duckPartialFadeSeconds);
                }
            }

        };

        spinnerWheel = (ProgressWheel) fragmentView.findViewById(R.id.listen_screen_spinner);
        innerSpinnerWheel = (ProgressWheel) fragmentView.findViewById(R.id.listen_screen_inner_spinner);
        animateSpinnerWheel = (ProgressWheel) fragmentView.findViewById(R.id.listen_screen_animate_spinner);

        backgroundLabel = (LetterSpacingTextView) fragmentView.findViewById(R.id.listen_screen_backgroundVoiceSelected_textView);
        hypnoticLabel = (LetterSpacingTextView) fragmentView.findViewById(R.id.listen_screen_hypnoticEnabled_textView);

        // The two status labels get this asset font here and activity.fontLightCondensed a few
        // steps below; the later setTypeface is the one they keep.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "232MKSD-RoundMedium.TTF");

         backgroundLabel.setTypeface(font);
         hypnoticLabel.setTypeface(font);

        LetterSpacingTextView voiceTextView = (LetterSpacingTextView) fragmentView.findViewById(R.id.listen_screen_voice_textView);
        voiceTextView.setTypeface(activity.fontLightCondensed);
        voiceTextView.setText(Strings.voiceLabel, TextView.BufferType.NORMAL);
        voiceTextView.setLetterSpacing(1.0f);

        LetterSpacingTextView backgroundTextView = (LetterSpacingTextView) fragmentView.findViewById(R.id.listen_screen_background_textView);
        LetterSpacingTextView hypnoticTextView = (LetterSpacingTextView) fragmentView.findViewById(R.id.listen_screen_hypnotic_textView);

        backgroundTextView.setText(Strings.backgroundStatusLabel, TextView.BufferType.NORMAL);
        backgroundTextView.setLetterSpacing(1.0f);
        hypnoticTextView.setText(Strings.hypnoticBoosterUpperLabel, TextView.BufferType.NORMAL);
        hypnoticTextView.setLetterSpacing(1.0f);
        hypnoticTextView.setTypeface(activity.fontLightCondensed);
         backgroundTextView.setTypeface(activity.fontLightCondensed);
        hypnoticLabel.setTypeface(activity.fontLightCondensed);
        backgroundLabel.setTypeface(activity.fontLightCondensed);
        // The hypnotic label starts as disabled and the background label empty; updateAudioUi
        // later writes the real booster state and background title into them.
        hypnoticLabel.setText(Strings.disabledLabel, TextView.BufferType.NORMAL);
        hypnoticLabel.setLetterSpacing(1.0f);
        backgroundLabel.setText("", TextView.BufferType.NORMAL);
        backgroundLabel.setLetterSpacing(1.0f);

        playPauseButton = (ImageButton) fragmentView.findViewById(R.id.listen_screen_play_pause_button);
        // Both buttons report to onClick, which tells them apart by view id and by identity.
        playPauseButton.setOnClickListener(this);

        rewindButton = (ImageButton) fragmentView.findViewById(R.id.listen_screen_rewind_button);
        rewindButton.setOnClickListener(this);

        timerTextView = (TextView) fragmentView.findViewById(R.id.listen_screen_timer_textView);
        timerTextView.setTypeface(activity.fontRoman);

        loopTextView = (TextView) fragmentView.findViewById(R.id.listen_screen_loop_textView);
        loopTextView.setTypeface(activity.fontBold);

        voiceSeekBar = (SeekBar) fragmentView.findViewById(R.id.listen_screen_voice_seekbar);
        // All three sliders report to onProgressChanged, which saves the value and applies the
        // scaled gain to the matching player.
        voiceSeekBar.setOnSeekBarChangeListener(this);

        backgroundSeekBar = (SeekBar) fragmentView.findViewById(R.id.listen_screen_background_seekbar);
        backgroundSeekBar.setOnSeekBarChangeListener(this);

        hypnoticSeekBar = (SeekBar) fragmentView.findViewById(R.id.listen_screen_hypnotic_seekbar);
        hypnoticSeekBar.setOnSeekBarChangeListener(this);

        hypnoticImageView = (ImageView) fragmentView.findViewById(R.id.listen_screen_hypnotic_imageView);

        // SeekBar.setProgress calls onProgressChanged when the value changes, so restoring the
        // saved values also writes them back and applies them to any player that already exists.
        // The default 45 maps to gains of 0.45 for voice, 0.09 for background and 0.0675 for
        // hypnotic.
        voiceSeekBar.setProgress(preferences.getInt(PrefKeys.Voice_volume, 45));
        backgroundSeekBar.setProgress(preferences.getInt(PrefKeys.Background_volume, 45));
        hypnoticSeekBar.setProgress(preferences.getInt(PrefKeys.Hypnotic_volume, 45));

        setupUnlockButton(fragmentView);

        shareStripLayout = (RelativeLayout) fragmentView.findViewById(R.id.sharestrip_layout);

        // A pro user may get the share strip here. A non-pro user whose last session end deferred
        // the unlock screen gets it now, and the flag is cleared first so it appears only once.
        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) == true) {  //is full version
            showShareStripIfNeeded();
        } else if ((preferences.getBoolean(PrefKeys.purchasedProKey, false) == false) && (preferences.getBoolean(PrefKeys.unlockPopupKey, false) == true)) {
            preferencesEditor.putBoolean(PrefKeys.unlockPopupKey, false);
            preferencesEditor.apply();
            activity.showUnlockActivity();
        }

        return fragmentView;
    }

    /**
     * Maps slider progress to a gain with a 0.15 factor: progress 100 gives 0.15 and progress 45
     * gives 0.45 × 0.15 = 0.0675.
     */
    private float getHypnoticVolume() {
        return (float) (((double) hypnoticSeekBar.getProgress() * 0.01) * 0.15);
    }

    /**
     * Same mapping with a 0.2 factor: progress 100 gives 0.2 and progress 45 gives 0.09. The duck
     * fades and the background fades read it as their target.
     */
    public float getBackgroundVolume() {
        return (float) (((double) backgroundSeekBar.getProgress() * 0.01) * 0.2);
    }

    /**
     * Ramps the voice, background and hypnotic gains from startGain times their slider targets up
     * to the targets over timeInSecs, on a Timer kept in ServicePlayer so cancelDuckTimers can
     * stop it. Running duck timers are cancelled first so a fade-out still in progress cannot
     * fight this fade-in. The curve x·e^(k(x−1)), with k = PrefKeys.duckFadeInCurveFactor, is 0 at
     * x = 0 and exactly 1 at x = 1, so each gain starts at its start value and lands on its
     * target.
     */
    private void fadeInDuck(float startGain, float timeInSecs) {
        if (getPlayer() == null) {
            return;
        }
        getPlayer().cancelDuckTimers();
        // f(x) = x * e^(k(x - 1))
        Strings.logWarning("duck fade in start " + startGain + " " + timeInSecs);
        float[] startGains = new float[]{0f, 0f, 0f};
        float[] initGains = new float[]{0f, 0f, 0f};
        float[] gainRanges = new float[]{0f, 0f, 0f};
        Arrays.fill(startGains, 0f);
        Arrays.fill(initGains, 0f);
        Arrays.fill(gainRanges, 0f);

        // Slot 0 is voice, 1 background and 2 hypnotic. Example with startGain 0 and the voice
        // slider at 45: the start is 0.45 × 0 = 0 and the range is 0.45, so the voice gain reaches
        // 0.45 at x = 1.
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    initGains[i] = getVoiceVolume();
                    break;
                case 1:
                    initGains[i] = getBackgroundVolume();
                    break;
                case 2:
                    initGains[i] = getHypnoticVolume();
                    break;
            }
            startGains[i] = (initGains[i]) * startGain;
            gainRanges[i] = initGains[i] - startGains[i];
        }

        getPlayer().setDuckFadeInTimer(new Timer());
        final float duration = timeInSecs;
        final float initGain[] = initGains;
        final float startGain2[] = startGains;
        final float range[] = gainRanges;

        // The task runs on the Timer's own thread every PrefKeys.fadeStepMs, starting at once, so
        // setVolume is called off the UI thread; elapsedTime counts the time covered by finished
        // ticks.
        getPlayer().getDuckFadeInTimer().scheduleAtFixedRate(new TimerTask() {
            long elapsedTime = 0;

            public void run() {

                for (int index = 0; index < startGain2.length; index++) {
                    // x is the share of the fade already elapsed. Example with a 2 s fade: after
                    // 1000 ms of ticks x = 0.5, level = 0.5 × e^(−k/2), and each gain is its start
                    // plus its range times that level.
                    float percent = (float) elapsedTime / (float) (duration * 1000);
                    float level = (float) (percent * Math.exp((PrefKeys.duckFadeInCurveFactor * (percent - 1))));
                    float gain = startGain2[index] + ((range[index]) * level);
                    Strings.logWarning("duck fade in volume "+index + " " + startGain2[index] + " " + initGain[index] + " "+gain);
                    switch (index) {
                    case 0:
                        // continue here moves the for loop on to the next slot, skipping a player
                        // that does not exist.
                        if (getPlayer().getVoicePlayer() == null) {
                            continue;
                        }
                        getPlayer().getVoicePlayer().setVolume(gain,gain);
                        break;
                    case 1:
                        if (getPlayer().getBackgroundPlayer() == null) {
                            continue;
                        }
                        getPlayer().getBackgroundPlayer().setVolume(gain,gain);
                        break;
                    case 2:
                        // Only the hypnotic slot (the last index) ends the fade. Once its gain
                        // reaches the slider target at x = 1, it is pinned to the target and the
                        // timer is cancelled. This check comes before the null check, so the timer
                        // still stops when there is no hypnotic player.
                        if (percent >= 1) {
                            if (getPlayer().getHypnoticPlayer() != null) {
                                getPlayer().getHypnoticPlayer().setVolume(initGain[index], initGain[index]);
                            }

                            getPlayer().getDuckFadeInTimer().cancel();
                            getPlayer().setDuckFadeInTimer(null);
                            continue;
                        }
                        if (getPlayer().getHypnoticPlayer() == null) {
                            continue;
                        }
                        getPlayer().getHypnoticPlayer().setVolume(gain, gain);


                    }

                }

                // Advanced once per tick, after all three slots, so the three gains of one tick
                // share the same x.
                elapsedTime += PrefKeys.fadeStepMs;
            }
        },0,PrefKeys.fadeStepMs);
    }

    /**
     * Voice uses the full slider scale: progress 45 gives 0.45 and 100 gives 1.0.
     */
    private float getVoiceVolume() {
        return (float) ((double) voiceSeekBar.getProgress() * 0.01);
    }

    /**
     * Mirror of fadeInDuck that lowers the three gains from their slider targets to endGain times
     * the targets over timeInSecs. The curve (1 − x)·e^(−kx), with k =
     * PrefKeys.defaultSpeedFactor, is 1 at x = 0 and 0 at x = 1, so each gain starts at its target
     * and ends on its end gain. A fade to 0 pauses playback at the end through togglePlayPause; a
     * partial duck only lowers the volume.
     */
    private void fadeOutDuck(float endGain, float timeInSecs) {
        if (getPlayer() == null) {
            return;
        }
        getPlayer().cancelDuckTimers();
        // f(x) = (1 - x) * e^(-kx)
        Strings.logWarning("duck fade out start " + endGain + " " + timeInSecs);

        float[] initGains = new float[]{0f, 0f, 0f};
        float[] endGains = new float[]{0f, 0f, 0f};
        float[] gainRanges = new float[]{0f, 0f, 0f};
        Arrays.fill(initGains, 0f);
        Arrays.fill(endGains, 0f);
        Arrays.fill(gainRanges, 0f);

        for (int i = 0; i < 3; i++) {
            // values before fade out at ducking

            switch (i) {
                case 0:
                     initGains[i] = getVoiceVolume();
                    break;
                case 1:
                    initGains[i] = getBackgroundVolume();
                    break;
                case 2:
                    initGains[i] = getHypnoticVolume();
                    break;
            }
            // Example of a partial duck with the background slider at 45: the target is 0.09, the
            // end is 0.09 × endGain, and the range 0.09 × (1 − endGain) is what the curve removes.
            endGains[i] = (initGains[i]) * endGain;
            gainRanges[i] = initGains[i] - endGains[i];
        }

        getPlayer().setDuckFadeOutTimer(new Timer());

        final float initGain[] = initGains;
        final float endGain2[] = endGains;
        final float range[] = gainRanges;
        final float duration = timeInSecs;
        getPlayer().getDuckFadeOutTimer().scheduleAtFixedRate(new TimerTask() {
            long elapsedTime = 0;

            public void run() {


                // duck value to applied
                for (int index = 0; index < initGain.length; index++) {
                    float percent = (float) elapsedTime / (float) (duration * 1000);
                    float level = (float) ((1 - percent) * Math.exp(-(PrefKeys.defaultSpeedFactor) * (percent)));
                    float gain = endGain2[index] + ((range[index]) * level);

                    Strings.logWarning("duck fade out volume "+index + " " + initGain[index] + " " + endGain2[index] + " " + gain);
                    switch (index) {
                        case 0:
                            if (getPlayer().getVoicePlayer() == null) {
                                continue;
                            }
                            getPlayer().getVoicePlayer().setVolume(gain,gain);
                            break;
                        case 1:
                            if (getPlayer().getBackgroundPlayer() == null) {
                                continue;
                            }
                            getPlayer().getBackgroundPlayer().setVolume(gain,gain);
                            break;
                        case 2:
                            // Only the hypnotic slot ends the fade. At x = 1 its gain reaches the
                            // end gain, even with the hypnotic slider at 0. A full fade to 0 also
                            // calls togglePlayPause, which pauses playback after a focus loss.
                            if (percent >= 1) {
                                if (getPlayer().getHypnoticPlayer() != null) {
                                    getPlayer().getHypnoticPlayer().setVolume(endGain2[index], endGain2[index]);
                                }

                                getPlayer().cancelDuckFadeOutTimer();
                                getPlayer().setDuckFadeOutTimer(null);

                                // endGain is the method argument, so only a full fade to silence
                                // toggles playback, and that toggle runs on the Timer thread.
                                if (endGain == 0f) {
                                    togglePlayPause();
                                }
                                continue;
                            }
                            if (getPlayer().getHypnoticPlayer() == null) {
                                continue;
                            }
                            getPlayer().getHypnoticPlayer().setVolume(gain, gain);
                    }

                }

                elapsedTime += PrefKeys.fadeStepMs;
            }
        }, 0, PrefKeys.fadeStepMs);
    }


    /**
     * Reports false when the fragment is detached or no ServicePlayer exists, and otherwise
     * whatever ServicePlayer.isPlaying returns.
     */
    private boolean isPlaybackActive() {
        return ((getActivity() != null && getPlayer()!=null) ? getPlayer().isPlaying() : false);
    }

    /**
     * Needs a non-null getPlayer(); each player that does not exist is skipped.
     */
    private void muteAllPlayers() {
        if (getPlayer().getVoicePlayer() != null) {
            getPlayer().getVoicePlayer().setVolume(0f,0f);
        }

        if (getPlayer().getBackgroundPlayer() != null) {
            getPlayer().getBackgroundPlayer().setVolume(0f,0f);
        }

        if (getPlayer().getHypnoticPlayer() != null) {
            getPlayer().getHypnoticPlayer().setVolume(0f,0f);
        }
    }

    /**
     * Called on every play or pause tap: re-applies the current slider gains, which replaces any
     * volume left behind by an interrupted duck, and remembers them for restoreVolumes.
     */
    private void captureAndApplyVolumes() {
        if (getPlayer().getVoicePlayer() != null) {
            savedVoiceVolume = getVoiceVolume();
            getPlayer().getVoicePlayer().setVolume(savedVoiceVolume,savedVoiceVolume);
        }

        if (getPlayer().getBackgroundPlayer() != null) {
            savedBackgroundVolume = getBackgroundVolume();
            getPlayer().getBackgroundPlayer().setVolume(savedBackgroundVolume,savedBackgroundVolume);
        }

        if (getPlayer().getHypnoticPlayer() != null) {
            savedHypnoticVolume = getHypnoticVolume();
            getPlayer().getHypnoticPlayer().setVolume(savedHypnoticVolume,savedHypnoticVolume);
        }
    }
    /**
     * Puts back the gains stored by captureAndApplyVolumes; before any capture the stored values
     * are 0f, so the players are muted.
     */
    public void restoreVolumes() {

        if (getPlayer().getVoicePlayer() != null) {
            getPlayer().getVoicePlayer().setVolume(savedVoiceVolume,savedVoiceVolume);
        }

        if (getPlayer().getBackgroundPlayer() != null) {
            getPlayer().getBackgroundPlayer().setVolume(savedBackgroundVolume,savedBackgroundVolume);
        }

        if (getPlayer().getHypnoticPlayer() != null) {
            getPlayer().getHypnoticPlayer().setVolume(savedHypnoticVolume,savedHypnoticVolume);
        }
    }

    /**
     * Null until onCreateView has stored the host activity; callers that use the result without a
     * check depend on that having happened.
     */
    public ServicePlayer getPlayer() {
        HomeActivity homeActivity = activity;
        if (homeActivity == null) {
            return null;
        }
        return homeActivity.getPlayer();
    }

    /**
     * Runs initAudio through handler, so a caller on a Timer or player thread gets the rebuild on
     * the thread that owns handler.
     */
    public void restartAudio() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initAudio();
            }
        });

    }

    /**
     * Replaces every ".ogg" in the path, so "a.ogg" becomes "a.m4a", and a path without ".ogg"
     * comes back unchanged. The induction path from preferences goes through this before it is
     * compared with or added to the queue.
     */
    public static String toM4aPath(String oggPath) {

        return oggPath.replace(".ogg", ".m4a");
    }
    /**
     * Looks at trackPaths[trackIndex − 1], the track in the voice player, and answers true for the
     * induction, the session and the awaken file. Example: for the queue instructions, induction,
     * session, the instructions track gives false; once onPlaybackEnded moves trackIndex to 2 the
     * induction gives true. Needs trackIndex to be at least 1.
     */
    public boolean shouldPlayBackground() {
        String trackName = trackPaths[trackIndex - 1];

        if (trackName.equalsIgnoreCase(toM4aPath(preferences.getString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile)))
                || trackName.equalsIgnoreCase(PrefKeys.hypnoticSessionAudioFile) || trackName.equalsIgnoreCase(PrefKeys.awakenAudioFile)) {
            Strings.logWarning("should play background sound");
            return true;
        } else {
            Strings.logWarning("should not play background sound yet");
            return false;
        }
    }

    /**
     * Sets a one-shot flag that initAudio consumes. The queue is rebuilt now only if playback has
     * not yet passed 500 ms; otherwise the change waits for the next rebuild, such as a rewind or
     * the end of the session.
     */
    public void applyAudioOffSetting() {
        if (getActivity() == null) { return; }

        preferencesEditor.putBoolean("apply_audio_off", true);
        preferencesEditor.apply();
        if (!hasProgressed()) {
            initAudio();
        }
    }
    /**
     * Releases any existing background player and builds a new looping one for the title saved
     * under Background_MUSIC. The "none" title leaves the background player null, which later
     * background steps check for. The titles "Resonance" and "Constellation" are rewritten to the
     * default title in preferences and played as it.
     */
    public void initBackgroundAudio() {
        Strings.logWarning("initializing background audio");
        if (getPlayer().getBackgroundPlayer() != null) {
            getPlayer().getBackgroundPlayer().stop();
            getPlayer().getBackgroundPlayer().onReset();
            getPlayer().getBackgroundPlayer().release();
            getPlayer().setBackgroundPlayer(null);
        }
        String assetPath = null;

        getPlayer().setBackgroundPlayer(new AssetPlayer(App.getContext()));

        String bgSound = preferences.getString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle);

        if (bgSound.equalsIgnoreCase(Strings.noneLabel)) {
            getPlayer().getBackgroundPlayer().release();
            getPlayer().setBackgroundPlayer(null);
            return;
        }

        if (bgSound.equalsIgnoreCase(Strings.pureEmbraceTitle)) {

            assetPath = PrefKeys.pureEmbraceAudioFile;
        } else if (bgSound.equalsIgnoreCase("Resonance") || bgSound.equalsIgnoreCase("Constellation")) {
            // convert old background assets to new
            preferencesEditor.putString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle);
            assetPath = PrefKeys.pureEmbraceAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.floatingTitle)) {
            assetPath = PrefKeys.floatingAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.adriftTitle)) {
            assetPath = PrefKeys.adriftAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.lettingGoTitle)) {
            assetPath = PrefKeys.lettingGoAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.brookTitle)) {
            assetPath = PrefKeys.brookAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.beachTitle)) {
            assetPath = PrefKeys.beachAudioFile;
        } else if (bgSound.equalsIgnoreCase(Strings.rainTitle)) {
            assetPath = PrefKeys.rainAudioFile;
        }

        // Commits the rewrite made in the legacy branch, together with anything else pending in
        // the shared editor.
        preferencesEditor.apply();

        getPlayer().getBackgroundPlayer().setLooping(true);
        getPlayer().getBackgroundPlayer().loadAsset(App.getContext(),assetPath);
        getPlayer().getBackgroundPlayer().setSource();

        if (getPlayer().getBackgroundPlayer() != null) {
            getPlayer().getBackgroundPlayer().setVolume(getBackgroundVolume(),getBackgroundVolume());
        }

    }
    /**
     * Same rebuild as initBackgroundAudio for the looping hypnotic booster file, set to the slider
     * gain but not started; whether it plays is decided by togglePlayPause, onPlaybackEnded and
     * the Hypnotic_Booster preference.
     */
    public void initHypnoticAudio() {
        Strings.logWarning("initialized hypnotic audio");
        if (getPlayer().getHypnoticPlayer() != null) {
            getPlayer().getHypnoticPlayer().stop();
            getPlayer().getHypnoticPlayer().onReset();
            getPlayer().getHypnoticPlayer().release();
            getPlayer().setHypnoticPlayer(null);

        }

        // Hypnotic Setup

        getPlayer().setHypnoticPlayer(new AssetPlayer(App.getContext()));
        if (getPlayer().getHypnoticPlayer() != null) {
            getPlayer().getHypnoticPlayer().setLooping(true);
            getPlayer().getHypnoticPlayer().loadAsset(App.getContext(),PrefKeys.hypnoticBoosterAudioFile);
            getPlayer().getHypnoticPlayer().setSource();
            getPlayer().getHypnoticPlayer().setVolume(getHypnoticVolume(),getHypnoticVolume());
        }
    }
    /**
     * Non-pro users see the lock icon. Pro users see the star only once sharingStarAfterKey is
     * positive and the session count has reached it; otherwise the button is gone. Example: a
     * threshold of 3 hides it after two sessions and shows it from the third.
     */
    public void setupUnlockButton(View fragmentView) {
        ImageButton unlockButton = (ImageButton) fragmentView.findViewById(R.id.unlockImageButton);

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) != true) {
            unlockButton.setImageResource(R.drawable.listen_lock_symbol);
            unlockButton.setVisibility(View.VISIBLE);
        }

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) == true) {  //is full version

            int reviewThreshold = preferences.getInt(PrefKeys.sharingStarAfterKey, 0);

            if (reviewThreshold > 0 && reviewThreshold <= preferences.getInt(PrefKeys.SessionCount, 0)) {  //rated
                unlockButton.setImageResource(R.drawable.listen_star_symbol);
                unlockButton.setVisibility(View.VISIBLE);
            } else {
                unlockButton.setVisibility(View.GONE);
            }

        }


        // The handler reads the purchase state when tapped, so the action follows the state at tap
        // time rather than at setup.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlockClicked(v);
            }
        });

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) == true) {  //unlocked
            int reviewThreshold = preferences.getInt(PrefKeys.sharingStarAfterKey, 0);

            if (reviewThreshold > 0 && reviewThreshold <= preferences.getInt(PrefKeys.SessionCount, 0)) {
                unlockButton.setImageResource(R.drawable.listen_star_symbol);
                unlockButton.setVisibility(View.VISIBLE);
            } else {
                unlockButton.setVisibility(View.GONE);
            }

        }

        ImageButton shareButton = (ImageButton) fragmentView.findViewById(R.id.shareImageButton);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareClicked(v);
            }
        });
    }

    /**
     * Wires the strip buttons, then slides the strip in only when it is enabled (default on), a
     * context and a network connection exist, and onSessionEnd has set the one-shot show flag. The
     * flag is cleared before the animation, so one trigger shows the strip once.
     */
    private void showShareStripIfNeeded() {
        setupShareStrip();

        if (preferences.getBoolean(PrefKeys.shareStripEnabledKey, true) && (getContext() != null) && (AppHelper.isNetworkConnected(getContext()))) {
            if (preferences.getBoolean(PrefKeys.shareStripShowKey, false)) {
                preferencesEditor.putBoolean(PrefKeys.shareStripShowKey, false);
                preferencesEditor.apply();
                AppHelper.logAnalyticsEvent(getActivity(),"share_strip_shown");
                animateShareStrip(true, 0);
            }

        }
    }

    /**
     * Prepares the strip without showing it: colored icons when coloredIconsKey is set, the rate
     * button under the same star rule as setupUnlockButton, and each of the three app share
     * buttons only when its package is installed and its enable flag is on; a hidden one gets no
     * listener. Email, rate and close are wired unconditionally.
     */
    public void setupShareStrip() {
        ImageButton fb, twitter, whatsapp, email, rate, close;
        fb = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_fb);
        twitter = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_twitter);
        whatsapp = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_whatsapp);
        email = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_email);
        rate = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_rate);
        close = (ImageButton) shareStripLayout.findViewById(R.id.sharestrip_crossButton);
        if (preferences.getBoolean(PrefKeys.coloredIconsKey, false)) {
            fb.setImageResource(R.drawable.sharestrip_fb_color);
            twitter.setImageResource(R.drawable.sharestrip_tw_color);
            whatsapp.setImageResource(R.drawable.sharestrip_whatsapp_color);
            rate.setImageResource(R.drawable.sharestrip_rate_color);
        }

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) == true
                && preferences.getInt(PrefKeys.sharingStarAfterKey, 0) > 0
                && preferences.getInt(PrefKeys.sharingStarAfterKey, 0) <= preferences.getInt(PrefKeys.SessionCount, 0)) {
            rate.setVisibility(View.VISIBLE);
        }

        if (getActivity() != null && AppHelper.isPackageInstalled(getActivity(), "com.twitter.android") && preferences.getBoolean(PrefKeys.enableTwitterKey, false)) {
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTwitterClicked(v);
                }
            });
        } else {
            twitter.setVisibility(View.GONE);
        }

        if (getActivity() != null && AppHelper.isPackageInstalled(getActivity(), "com.whatsapp") && preferences.getBoolean(PrefKeys.enableWhatsAppKey, false)) {
            whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWhatsappClicked(v);
                }
            });
        } else {
            whatsapp.setVisibility(View.GONE);
        }

        if (getActivity() != null && AppHelper.isPackageInstalled(getActivity(), "com.facebook.katana") && preferences.getBoolean(PrefKeys.enableFbKey, false)) {
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFacebookClicked(v);
                }
            });
        } else {
            fb.setVisibility(View.GONE);
        }

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareEmailClicked(v);
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReviewClicked(v);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCloseClicked(v);
            }
        });
    }

    /**
     * Each share handler logs an analytics key that names the icon style, starts the share, then
     * slides the strip away.
     */
    private void shareWhatsappClicked(View v) {
        String shareKey = preferences.getBoolean(PrefKeys.coloredIconsKey, false) ? "share_strip_whatsapp_color_icon_click" : "share_strip_whatsapp_icon_click";
        AppHelper.logAnalyticsEvent(getActivity(),shareKey);
        AppHelper.shareToWhatsApp(getContext());

        animateShareStrip(false, 0);
    }

    private void shareFacebookClicked(View v) {
        String shareKey = preferences.getBoolean(PrefKeys.coloredIconsKey, false) ? "share_strip_facebook_color_icon_click" : "share_strip_facebook_icon_click";
        AppHelper.logAnalyticsEvent(getActivity(),shareKey);
        AppHelper.shareToFacebook(getActivity());
        animateShareStrip(false, 0);
    }

    private void shareEmailClicked(View v) {
        String shareKey = preferences.getBoolean(PrefKeys.coloredIconsKey, false) ? "share_strip_email_color_icon_click" : "share_strip_email_icon_click";
        AppHelper.logAnalyticsEvent(getActivity(),shareKey);
        activity.shareByEmail();
        animateShareStrip(false, 0);
    }

    private void shareReviewClicked(View v) {

        String shareKey = preferences.getBoolean(PrefKeys.coloredIconsKey, false) ? "share_strip_review_color_icon_click" : "share_strip_review_icon_click";
        AppHelper.logAnalyticsEvent(getActivity(),shareKey);
        activity.openReviewActivity();
        // Here the strip hides after a 1000 ms delay while the review screen opens.
        animateShareStrip(false, 1000);
    }

    private void shareCloseClicked(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"share_strip_close_btn_click");
        animateShareStrip(false, 0);
    }

    /**
     * Pro users are sent to the review screen and others to the unlock screen, each with its own
     * analytics event.
     */
    private void unlockClicked(View v) {
        if (preferences.getBoolean(PrefKeys.purchasedProKey, false)) { //is full version
            AppHelper.logAnalyticsEvent(getActivity(),"listen_rate_btn_click");
            activity.openReviewActivity();
        } else {
            AppHelper.logAnalyticsEvent(getActivity(),"listen_lock_btn_click");
            activity.showUnlockActivity();
        }
    }

    private void shareClicked(View v) {
        AppHelper.logAnalyticsEvent(getActivity(),"listen_share_btn_click");
        activity.openShareActivity();
    }

    /**
     * Slides shareStripLayout vertically between −600 px and its own place over 600 ms, after
     * startOffSet ms. setFillAfter keeps the end position; the strip becomes VISIBLE when a show
     * starts and GONE when a hide ends.
     */
    public void animateShareStrip(boolean showAnimation, int startOffSet) {  //true -> show anim; false -> hide anim

        int startY = -600;
        int endY = 0;
        if (!showAnimation) {
            startY = 0;
            endY = -600;
        }

        TranslateAnimation transitionAnimation = new TranslateAnimation(0, 0, startY, endY);
        transitionAnimation.setDuration(600);
        transitionAnimation.setFillAfter(true);
        transitionAnimation.setStartOffset(startOffSet);
        transitionAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                if ((showAnimation == false)) {
                    shareStripLayout.setVisibility(View.GONE);
                }
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
                if (showAnimation) {
                    shareStripLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        shareStripLayout.startAnimation(transitionAnimation);
    }

    private void shareTwitterClicked(View v) {
        String shareKey = preferences.getBoolean(PrefKeys.coloredIconsKey, false) ? "share_strip_twitter_color_icon_click" : "share_strip_twitter_icon_click";
        AppHelper.logAnalyticsEvent(getActivity(),shareKey);

        AppHelper.shareToTwitter(getContext());
        animateShareStrip(false, 0);
    }
    /**
     * loopCount −1 (endless) hides the loop number; any other value, including 1, is shown as
     * text.
     */
    private void updateLoopText() {
        if (loopCount == -1) {
            loopTextView.setVisibility(View.INVISIBLE);
        } else {
            loopTextView.setVisibility(View.VISIBLE);
            loopTextView.setText(String.valueOf(loopCount));

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Strings.logWarning("listern fragment onDestroy");
    }

    /**
     * Plays the awaken file on a separate awaken player at the voice gain, for when the background
     * countdown ends with awaken-after-ending on. Registering this fragment as end listener lets
     * onPlaybackEnded release the player and end the session once it finishes.
     */
    public void startAwakenTrack() {
        awakenActive = true;

        getPlayer().setAwakenPlayer(new IndexedAssetPlayer(App.getContext()));

        getPlayer().getAwakenPlayer().loadAsset(App.getContext(),PrefKeys.awakenAudioFile);
        getPlayer().getAwakenPlayer().setSource();

        if (getPlayer().getAwakenPlayer() != null) {
            getPlayer().getAwakenPlayer().setVolume(getVoiceVolume(),getVoiceVolume());
        }

        // Start Awaken track player
        getPlayer().getAwakenPlayer().play();
        getPlayer().getAwakenPlayer().setPlaybackEndListener(this);
    }

    /**
     * Declining the rewind dialog leaves playback as it is.
     */
    @Override
    public void onNegative(boolean confirmed, int requestCode) {

    }

    /**
     * Confirming the rewind dialog rebuilds the queue, which stops all audio and returns to the
     * first track.
     */
    @Override
    public void onPositive(boolean confirmed, int requestCode) {
        initAudio();
    }


    /**
     * Fades the hypnotic player from 0 to its slider gain over PrefKeys.fadeInSeconds. With no
     * headset and Strings.resultCode at 0, the booster preference is switched off and the player
     * is rebuilt without being started instead. The reset to gain 0 and play is posted to the UI
     * thread, and each timer tick hands its step to the UI thread as well.
     */
    public void startHypnoticFadeIn() {
        getPlayer().cancelHypnoticFadeOutTimer();

        hypnoticFading = false;
        boolean headsetConnected = AppHelper.isHeadsetConnected((AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE));

        if (!headsetConnected && Strings.resultCode == 0) {
            preferencesEditor.putBoolean(PrefKeys.Hypnotic_Booster, false);
            preferencesEditor.apply();
            Strings.logWarning("earphones not being used.. disabling hypnotic");
            initHypnoticAudio();
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    resetHypnoticPlayer();

                }
            });
        }

        // Example with the slider at 45: the target is 0.0675, and since the fade starts from 0
        // the range delta is the same 0.0675.
        final float targetVolume = getHypnoticVolume();

        final float delta = targetVolume - 0f;

        getPlayer().cancelHypnoticFadeInTimer();
        getPlayer().setHypnoticFadeInTimer(new Timer());

        getPlayer().getHypnoticFadeInTimer().scheduleAtFixedRate(new TimerTask() {
            long elapsedTime = 0;

            private void updatePlaybackFade() {

                // x·e^(k(x−1)), with k = fadeInCurveFactor, reaches 1 at x = 1, so
                // hypnoticFadeLevel reaches the target then, the gain is pinned to it and the
                // timer is cancelled. The end test uses the unscaled level, so a duck in progress
                // does not hold the fade open.
                float percent = (float) elapsedTime / (float) (PrefKeys.fadeInSeconds * 1000);
                float level = (float) (percent * Math.exp((PrefKeys.fadeInCurveFactor * (percent - 1))));
                float volume = delta * level + 0f;

                try {

                    hypnoticFadeLevel = volume;

                    if (hypnoticFadeLevel >= targetVolume) {
                        if (getPlayer().getHypnoticPlayer() != null) {
                            getPlayer().getHypnoticPlayer().setVolume((float) targetVolume, (float) targetVolume);
                        }

                        getPlayer().getHypnoticFadeInTimer().cancel();
                    } else {
                        if (getPlayer().getHypnoticPlayer() != null) {
                            getPlayer().getHypnoticPlayer().setVolume((float) hypnoticFadeLevel * getDuckLevel(), (float) hypnoticFadeLevel * getDuckLevel());

                        }
                    }
                } catch (Exception e) {
                    // Any failure stops the fade, recreates the hypnotic player if it is gone and
                    // sets it straight to the target gain.
                    getPlayer().getHypnoticFadeInTimer().cancel();

                    if (getPlayer().getHypnoticPlayer() == null) {
                        initHypnoticAudio();
                    }

                    if (getPlayer().getHypnoticPlayer() != null) {
                        getPlayer().getHypnoticPlayer().setVolume(targetVolume,targetVolume);
                    }

                }

                elapsedTime += PrefKeys.fadeStepMs;
            }

            @Override
            public void run() {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updatePlaybackFade();

                        }
                    });
                }
            }
        },0,PrefKeys.fadeStepMs);
    }

    private void clearUnlockPopup() {
        unlockPopupShown = false;
    }

    /**
     * Touch handler for the locked booster slider of non-pro users: opens the unlock screen at
     * most once per 1.5 s and returns true so the slider does not move.
     */
    private boolean onBoosterTouch(View view, MotionEvent event) {
            if (!unlockPopupShown) {
                AppHelper.logAnalyticsEvent(getActivity(),"listen_booster_opened_unlock_popup");
                unlockPopupShown = true;
                activity.showUnlockActivity();
                new Handler().postDelayed(() -> clearUnlockPopup(), 1500);
            }
        return true;
    }

    /**
     * Starts the background player at gain 0 and fades it to the slider gain with the same curve
     * and length as startHypnoticFadeIn; does nothing when there is no background player. Unlike
     * the hypnotic fade, each step runs on the Timer thread itself.
     */
    public void startBackgroundFadeIn() {

        if (getPlayer().getBackgroundPlayer() == null) { return; }


        getPlayer().cancelBackgroundFadeOutTimer();

        getPlayer().getBackgroundPlayer().setVolume(0f,0f);
        getPlayer().getBackgroundPlayer().play();

        backgroundFading = false;

        final float targetVolume = getBackgroundVolume();

        final float delta = targetVolume - 0f;

            getPlayer().cancelBackgroundFadeInTimer();
            getPlayer().setBackgroundFadeInTimer(new Timer());

            getPlayer().getBackgroundFadeInTimer().scheduleAtFixedRate(new TimerTask() {
                long elapsedTime = 0;

                private void updateFade() {
                    try {
                        float percent = (float) elapsedTime / (float) (PrefKeys.fadeInSeconds * 1000);
                        float level = (float) (percent * Math.exp((PrefKeys.fadeInCurveFactor * (percent - 1))));

                        backgroundFadeLevel = delta * level + 0f;

                        if (backgroundFadeLevel >= targetVolume) {

                            if (getPlayer().getBackgroundPlayer() != null) {
                                getPlayer().getBackgroundPlayer().setVolume(targetVolume,targetVolume);
                            }

                            getPlayer().getBackgroundFadeInTimer().cancel();
                        } else {
                            if (getPlayer().getBackgroundPlayer() != null) {
                                getPlayer().getBackgroundPlayer().setVolume((float) backgroundFadeLevel * getDuckLevel(), (float) backgroundFadeLevel * getDuckLevel());
                            }
                        }
                    } catch (Exception e) {
                        // A failed step recreates the background player if needed, sets the target
                        // gain and stops the fade; a second failure is only printed.
                        e.printStackTrace();
                        try {
                            if (getPlayer().getBackgroundPlayer() == null)
                                initBackgroundAudio();

                            if (getPlayer().getBackgroundPlayer() != null) {
                                getPlayer().getBackgroundPlayer().setVolume(targetVolume,targetVolume);
                            }
                            getPlayer().getBackgroundFadeInTimer().cancel();
                        } catch (Exception e1) {
                            e.printStackTrace();
                        }

                    }

                    elapsedTime += PrefKeys.fadeStepMs;
                }

                @Override
                public void run() {


                    updateFade();

                }
            },0,PrefKeys.fadeStepMs);
    }
    /**
     * All four icon helpers enable rewind, which initAudio disables.
     */
    private void showPlayIcon() {
        playPauseButton.setBackgroundResource(R.drawable.play_button_state_hd);
        rewindButton.setEnabled(true);
    }
    private void showPlayIconStopped() {
        playPauseButton.setBackgroundResource(R.drawable.play_button_state_hd);
        rewindButton.setEnabled(true);
    }

    private void showPauseIcon() {
        playPauseButton.setBackgroundResource(R.drawable.pause_button_state_hd);
        rewindButton.setEnabled(true);
    }
    private void showPauseIconStarted() {
        playPauseButton.setBackgroundResource(R.drawable.pause_button_state_hd);
        rewindButton.setEnabled(true);
    }
    /**
     * Restarts the hypnotic player silently so startHypnoticFadeIn can raise it from 0.
     */
    private void resetHypnoticPlayer() {
        if (getPlayer().getHypnoticPlayer() != null) {
            getPlayer().getHypnoticPlayer().setVolume(0f,0f);
            getPlayer().getHypnoticPlayer().play();
        }
    }
    /**
     * Pauses or starts audio in one of three modes checked in order: the awaken player, the voice
     * queue while voiceMode is true, and the background-only countdown. It is called from the UI
     * and from Timer threads, so icon changes go through handler. Playback starts only after
     * permanent audio focus is granted, and every path but the awaken one ends by broadcasting
     * ServicePlayer's update action.
     */
    public void togglePlayPause() {
        Strings.logWarning("clickPlayPause "+" " + voiceMode + " " + voicePaused);
        AppHelper.logAnalyticsEvent(getActivity(),"listen_play_pause_btn_click");
        // While awaken plays, the voice queue and the background layers are left untouched.
        if (awakenActive && (getPlayer().getAwakenPlayer() != null)) {
            if (getPlayer().getAwakenPlayer().isPlaying()) {
                getPlayer().getAwakenPlayer().pause();
                handler.post(() -> playPauseButton.setBackgroundResource(R.drawable.play_button_state_hd));
            } else {
                getPlayer().getAwakenPlayer().play();
                handler.post(() -> playPauseButton.setBackgroundResource(R.drawable.pause_button_state_hd));
            }
            return;
        } else if (voiceMode) {

            // IF voice player is playing
            if ((getPlayer().getVoicePlayer() != null) && (getPlayer().getVoicePlayer().isPlaying())) {
                Strings.logWarning("voice player is playing .. will be paused");
                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPlayIcon();
                        }
                    });
                }
                getPlayer().cancelProgressTimer();
                pausePlayer(getPlayer().getVoicePlayer());
                pausePlayer(getPlayer().getBackgroundPlayer());
                pausePlayer(getPlayer().getHypnoticPlayer());
            }
            // If Voice Player is paused
            else if ((!voicePaused)) {
                Strings.logWarning("Voice player is paused.. will start playback");
                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPauseIcon();
                        }
                    });
                }

                // Without an AudioManager result stays 0, which is not AUDIOFOCUS_REQUEST_GRANTED,
                // so nothing starts.
                AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                int result = 0;
                if (mAudioManager != null) {
                    result = mAudioManager.requestAudioFocus(focusListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                }

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    if (getPlayer().getVoicePlayer() != null) {
                        getPlayer().getVoicePlayer().play();
                        Strings.logWarning("voice player resumed");

                        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

                        int currentVolume = 0;

                        if (audioManager != null) {
                            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }

                        // rewindButton is disabled from initAudio until an icon helper runs, so
                        // this alert belongs to a start of a freshly built queue while the music
                        // stream volume is below 4.
                        if (currentVolume < 4 && (!rewindButton.isEnabled())) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(Strings.yesLabel);

                    // Setting Dialog Message
                    alertDialog.setMessage(Strings.noLabel);

                            alertDialog.setPositiveButton(Strings.okLabel, null);

                    // Showing Alert Message
                            alertDialog.show();

                        }
                    }

                    // The track in the voice player decides whether the layers join; the
                    // instructions track plays alone. A background or hypnotic player still at
                    // position 0 has never started and gets a fade-in; otherwise it resumes where
                    // it paused.
                    String nextTrackPath = trackPaths[trackIndex - 1];
                    if ((nextTrackPath.equalsIgnoreCase(toM4aPath(preferences.getString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile))))
                                || (nextTrackPath.equalsIgnoreCase(PrefKeys.hypnoticSessionAudioFile))
                                || (nextTrackPath.equalsIgnoreCase(PrefKeys.awakenAudioFile))
                                ) {
                        if (getPlayer().getBackgroundPlayer() != null) {
                            if (getPlayer().getBackgroundPlayer().getCurrentPosition() == 0) {
                                startBackgroundFadeIn();
                            }
                            else {
                                getPlayer().getBackgroundPlayer().play();
                            }
                        }

                        if (preferences.getBoolean(PrefKeys.Hypnotic_Booster, true)) {
                            if (getPlayer().getHypnoticPlayer() != null) {

                                if (!getPlayer().getHypnoticPlayer().isPlaying()) {
                                    if (getPlayer().getHypnoticPlayer().getCurrentPosition() == 0) {
                                        startHypnoticFadeIn();
                                    }
                                    else {
                                        getPlayer().getHypnoticPlayer().play();
                                    }
                                }
                            }
                        }
                    }

                    // First tick after 1 s, then every 500 ms; each tick while the voice plays
                    // adds 500 to elapsedMs.
                    getPlayer().setProgressTimer(new Timer());
                    getPlayer().setProgressTask(new ProgressTask());
                    getPlayer().getProgressTimer().scheduleAtFixedRate(getPlayer().getProgressTask(),1000,500);


                }
            }
        } else { // If Voice mode is off ; Toggle background & hypnotic
            // Background-only mode: pausing cancels the countdown so remainingMs stops, and
            // starting sets both layers straight to their slider gains without a fade and starts a
            // new countdown.
            if (((getPlayer().getBackgroundPlayer() != null) && (getPlayer().getBackgroundPlayer().isPlaying())) ||
                    ((getPlayer().getHypnoticPlayer() != null) && (getPlayer().getHypnoticPlayer().isPlaying()))) {

                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPlayIconStopped();
                        }
                    });
                }

                pausePlayer(getPlayer().getBackgroundPlayer());
                pausePlayer(getPlayer().getHypnoticPlayer());
                getPlayer().cancelCountdownTimer();
            } else {
                if (getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPauseIconStarted();
                        }
                    });
                }

                AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                int result = 0;
                if (mAudioManager != null) {
                    result = mAudioManager.requestAudioFocus(focusListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                }

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    if (getPlayer().getBackgroundPlayer() != null) {
                        getPlayer().getBackgroundPlayer().setVolume(getBackgroundVolume(),getBackgroundVolume());
                        getPlayer().getBackgroundPlayer().play();
                    }

                    if (getPlayer().getHypnoticPlayer() != null) {
                        getPlayer().getHypnoticPlayer().setVolume(getHypnoticVolume(),getHypnoticVolume());
                        if (preferences.getBoolean(PrefKeys.Hypnotic_Booster, true)) {
                            getPlayer().getHypnoticPlayer().play();
                        }
                    }

                    getPlayer().setCountdownTimer(new Timer());
                    getPlayer().setCountdownTask(new CountdownTask());
                    getPlayer().getCountdownTimer().scheduleAtFixedRate(getPlayer().getCountdownTask(),1000,500);
                }

            }
        }

        Intent intent = new Intent();
        intent.setAction(ServicePlayer.getUpdateAction());
        App.getContext().sendBroadcast(intent);

    }


    public void setVoicePaused(boolean paused) {
        voicePaused = paused;
    }
    /**
     * True once the progress timer has counted at least one 500 ms tick since initAudio set
     * elapsedMs to 0.
     */
    public boolean hasProgressed() {
        return(elapsedMs >= 500);
    }
    /**
     * Refreshes the background title and puts the hypnotic slider in one of three states: pro with
     * booster on has normal drawables and free touches, pro with booster off swallows every touch,
     * and non-pro sends touches to onBoosterTouch.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void updateAudioUi() {

        String bgPath = preferences.getString(PrefKeys.Background_MUSIC, Strings.pureEmbraceTitle);

        backgroundLabel.setText(bgPath.toUpperCase());

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) == true) {
            hypnoticSeekBar.setOnTouchListener(null);
            if (preferences.getBoolean(PrefKeys.Hypnotic_Booster, false)) {

                hypnoticLabel.setText(Strings.enabledLabel);

                Drawable progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_progress, null);
                hypnoticSeekBar.setProgressDrawable(progressDrawable);

                Drawable thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_thumb, null);

                hypnoticSeekBar.setThumb(thumbDrawable);
                hypnoticImageView.setImageResource(R.drawable.sound_icon);
            } else {
                hypnoticLabel.setText(Strings.disabledLabel);

                hypnoticSeekBar.setOnTouchListener((view, motionEvent) -> true);

                Drawable progressDrawableDisabled = ResourcesCompat.getDrawable(getResources(), R.drawable.disabled_seekbar_progress, null);
                hypnoticSeekBar.setProgressDrawable(progressDrawableDisabled);

                Drawable thumbDrawableDisabled = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_thumb_disabled, null);

                hypnoticSeekBar.setThumb(thumbDrawableDisabled);
                hypnoticImageView.setImageResource(R.drawable.sound_icon_disabled);
            }

        } else { //if not full version
            hypnoticLabel.setText(Strings.disabledLabel);
            hypnoticSeekBar.setOnTouchListener((view, motionEvent) -> onBoosterTouch(view, motionEvent));

            Drawable progressDrawableDisabled = ResourcesCompat.getDrawable(getResources(), R.drawable.disabled_seekbar_progress, null);
            hypnoticSeekBar.setProgressDrawable(progressDrawableDisabled);

            Drawable thumbDrawableDisabled = ResourcesCompat.getDrawable(getResources(), R.drawable.slider_thumb_disabled, null);

            hypnoticSeekBar.setThumb(thumbDrawableDisabled);
            hypnoticImageView.setImageResource(R.drawable.sound_icon_disabled);
        }
    }

    /**
     * Fades the background player from its slider gain to 0 over PrefKeys.fadeDurationSeconds and
     * then stops it, after cancelling the duck timers. Since e^(−kx) is positive, the level
     * reaches 0 or below only once x reaches 1, so the stop comes after the full duration; with
     * the slider at 0 it comes on the first tick.
     */
    public void fadeOutBackground() {
        if (getPlayer() == null) {
            return;
        }
        getPlayer().cancelDuckTimers();

        Strings.logWarning("stop background audio with fade");

            final float startVolume = getBackgroundVolume() - 0f;

            getPlayer().setBackgroundFadeOutTimer(new Timer());
            getPlayer().getBackgroundFadeOutTimer().scheduleAtFixedRate(new TimerTask() {
                private long elapsedTime = 0;

                private void updateFade() {
                    if (getPlayer().getBackgroundPlayer() == null) {
                        // A background player that has gone away ends the fade and clears
                        // backgroundFading.
                        backgroundFading = false;
                        getPlayer().getBackgroundFadeOutTimer().cancel();
                        return;
                    }

                    float finalVolume = 0;
                    float percent = (float) (elapsedTime) / (float) (PrefKeys.fadeDurationSeconds * 1000);
                    float level = (float) ((1 - percent) * Math.exp(-(PrefKeys.defaultSpeedFactor) * (percent)));

                    finalVolume = startVolume * level + 0f;

                    try {
                        backgroundFadeLevel = finalVolume;

                        if (backgroundFadeLevel <= 0f) {
                            backgroundFading = false;
                            getPlayer().getBackgroundPlayer().stop();
                            getPlayer().getBackgroundPlayer().setVolume(0f,0f);
                            getPlayer().getBackgroundFadeOutTimer().cancel();
                        } else {
                            getPlayer().getBackgroundPlayer().setVolume((float) backgroundFadeLevel * getDuckLevel(), (float) backgroundFadeLevel * getDuckLevel());
                        }
                    } catch (IllegalStateException ex) {
                        // Errors from the player are printed and the timer keeps running.
                        ex.printStackTrace();
                    }

                    elapsedTime += PrefKeys.fadeStepMs;
                }

                @Override
                public void run() {


                    updateFade();
                }
            },0,PrefKeys.fadeStepMs);
    }

    /**
     * Same fade-out and stop for the hypnotic player; unlike fadeOutBackground it leaves the duck
     * timers running.
     */
    public void fadeOutHypnotic() {

            Strings.logWarning("stop hypnotic audio with fade");
            if (getPlayer() == null) {
                return;
            }
            final float startVolume = getHypnoticVolume() - 0f;

            getPlayer().setHypnoticFadeOutTimer(new Timer());
            getPlayer().getHypnoticFadeOutTimer().scheduleAtFixedRate(new TimerTask() {
                private long elapsedTime = 0;

                private void updateFade() {
                    if (getPlayer().getHypnoticPlayer() == null) {
                        hypnoticFading = false;
                        getPlayer().getHypnoticFadeOutTimer().cancel();
                        return;
                    }

                    float finalVolume = 0;
                    float percent = (float) (elapsedTime) / (float) (PrefKeys.fadeDurationSeconds * 1000);
                    float level = (float) ((1 - percent) * Math.exp(-(PrefKeys.defaultSpeedFactor) * (percent)));
                    finalVolume = startVolume * level + 0f;

                    hypnoticFadeLevel = finalVolume;

                    if (hypnoticFadeLevel <= 0f) {
                        getPlayer().getHypnoticPlayer().stop();
                        getPlayer().getHypnoticPlayer().setVolume(0f,0f);
                        hypnoticFading = false;
                        getPlayer().getHypnoticFadeOutTimer().cancel();
                    } else {
                        try {
                            getPlayer().getHypnoticPlayer().setVolume((float) hypnoticFadeLevel * getDuckLevel(), (float) hypnoticFadeLevel * getDuckLevel());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }


                    elapsedTime += PrefKeys.fadeStepMs;
                }

                @Override
                public void run() {

                    updateFade();
                }
            },0,PrefKeys.fadeStepMs);


    }

    /**
     * Called when the voice player or the awaken player finishes. An ending awaken player is
     * released and awakenActive cleared. A fresh voice player is made in every case; if trackPaths
     * has a next entry it is loaded, started at the voice gain and trackIndex advances, otherwise
     * the session moves to the background-only countdown or ends.
     */
    @Override
    public void onPlaybackEnded(AssetPlayer player) {


        Strings.logWarning("on completion of audio called");

        // A track end clears ducked, so a later focus gain does not restart audio by itself.
        setDucked(false);

        if (App.getContext() == null) { return;}

        if ((getPlayer().getAwakenPlayer() != null) && (player == getPlayer().getAwakenPlayer())) {

            Log.d("Settings", "Awaken: OnCompletion");
            getPlayer().getAwakenPlayer().release();
            getPlayer().setAwakenPlayer(null);
            awakenActive = false;
        }

        if (getPlayer().getVoicePlayer() != null) {
            getPlayer().getVoicePlayer().release();
            getPlayer().setVoicePlayer(null);
        }



        getPlayer().setVoicePlayer(new IndexedAssetPlayer(App.getContext()));


        // With 1-based trackIndex, trackIndex + 1 ≤ length means trackPaths[trackIndex] exists.
        // Example: with four paths, trackIndex 3 loads the fourth path and becomes 4; at 4 the
        // session-end branch runs.
        if (trackIndex + 1 <= trackPaths.length) { //trackIndex starts from 1
            try {
                if (trackPaths[trackIndex].equalsIgnoreCase(toM4aPath(preferences.getString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile)))) {
                    Strings.logWarning("loading induction");


                    getPlayer().getVoicePlayer().loadAsset(App.getContext(),toM4aPath(preferences.getString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile)));
                    getPlayer().getVoicePlayer().setSource();
                } else if (trackPaths[trackIndex].equalsIgnoreCase(PrefKeys.hypnoticSessionAudioFile)) {
                    Strings.logWarning("loading hypnotic session");

                    getPlayer().getVoicePlayer().loadAsset(App.getContext(),PrefKeys.hypnoticSessionAudioFile);
                    getPlayer().getVoicePlayer().setSource();
                } else {
                    // initAudio places the instructions only first, so a next track is the
                    // induction, the session or the awaken file, and this branch takes the awaken
                    // file.
                    Strings.logWarning("loading awaken");

                    getPlayer().getVoicePlayer().loadAsset(App.getContext(),PrefKeys.awakenAudioFile);
                    getPlayer().getVoicePlayer().setSource();
                }
            } catch (Exception e) {
                // A load failure is printed, and the new player is still given its volume and
                // started below.
                e.printStackTrace();

            }

            if (getPlayer().getVoicePlayer() != null) {
                getPlayer().getVoicePlayer().setVolume(getVoiceVolume(), getVoiceVolume());
                // Start voice play back
                getPlayer().getVoicePlayer().play();
                // Playback end listener reset for voice player
                getPlayer().getVoicePlayer().setPlaybackEndListener(this);
            }

            // After this, trackPaths[trackIndex − 1] is the track just loaded, which
            // shouldPlayBackground inspects.
            trackIndex++;

            if (shouldPlayBackground()) {
                // Layers already playing continue; only stopped ones fade in. The hypnotic layer
                // also needs Hypnotic_Booster, which defaults to true here.
                if (getPlayer().getBackgroundPlayer() != null && !getPlayer().getBackgroundPlayer().isPlaying()) {
                    startBackgroundFadeIn();
                }

                if (preferences.getBoolean(PrefKeys.Hypnotic_Booster, true) && getPlayer().getHypnoticPlayer() != null && !getPlayer().getHypnoticPlayer().isPlaying()) {
                    startHypnoticFadeIn();
                }
            }
        } else { // Session ended

            Strings.logWarning("session ended");
            Log.d("Settings", "Awaken: Session End");
            // Background time is left: voiceMode turns off, the wheels show full, and
            // CountdownTask takes over while the background keeps playing.
            if (remainingMs > 0) {
                voiceMode = false;
                elapsedMs = totalDurationMs;
                spinnerWheel.setProgress(360);
                innerSpinnerWheel.setProgress(360);
                getPlayer().setCountdownTimer(new Timer());
                getPlayer().setCountdownTask(new CountdownTask());
                getPlayer().getCountdownTimer().scheduleAtFixedRate(getPlayer().getCountdownTask(), 1000,500);
                return;
            }

                // No background time: the layers and progress timer stop, focus is given back, the
                // notification with id PrefKeys.awakenAfterEndingValue is removed, the session end
                // is recorded and the queue is rebuilt for a new session.
                if ((getPlayer().getBackgroundPlayer() != null) ) {
                    getPlayer().getBackgroundPlayer().stop();
                }


                if ((getPlayer().getHypnoticPlayer() != null)) {
                    getPlayer().getHypnoticPlayer().stop();
                }

            getPlayer().cancelProgressTimer();
            AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(focusListener);
            }
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(PrefKeys.awakenAfterEndingValue);
            }

            onSessionEnd();
            initAudio();


        }
    }


    // method to pause player
    private void pausePlayer(AssetPlayer player) {
        // Skips null and non-playing players, so callers can pass any of the three layers without
        // checking them first.
        if ((player!=null) && (player.isPlaying())) {
            Strings.logWarning("Player Paused");
            player.pause();
        }
    }
    /**
     * Plays a one-second fade of animateSpinnerWheel, adds one to SessionCount, then chooses
     * between the unlock screen and the share strip. Non-pro users get the unlock screen now or,
     * when unlockShowOnStartupKey is set, a flag that makes onCreateView show it next time. The
     * share strip is skipped when the unlock screen was just shown, and its show flag stays set
     * for a later call. Finally the foreground notification is stopped.
     */
    private void onSessionEnd() {

        animateSpinnerWheel.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(1,0);
        animation.setDuration(1000);
        animateSpinnerWheel.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateSpinnerWheel.setAlpha(1.0f);
                animateSpinnerWheel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int sessionCount = preferences.getInt(PrefKeys.SessionCount, 0);
        ++sessionCount;
        preferencesEditor.putInt(PrefKeys.SessionCount, sessionCount);
        preferencesEditor.apply();
        Strings.logWarning("Session Count" + sessionCount);

        boolean deferUnlockPopup = false;
        boolean unlockPopupDisplayed = false;

        if (preferences.getBoolean(PrefKeys.purchasedProKey, false) != true) {

            if (preferences.getBoolean(PrefKeys.unlockShowOnStartupKey, false) != true) {
                activity.showUnlockActivity();
                unlockPopupDisplayed = true;
            } else {
                deferUnlockPopup = true;
            }
        }

        if (deferUnlockPopup) {
            preferencesEditor.putBoolean(PrefKeys.unlockPopupKey, true);
            preferencesEditor.apply();
        }

        AppHelper.logAnalyticsEvent(getActivity(),"session_end");

        // shareStripSessionCount counts sessions since the strip was last scheduled, starting at
        // 1. Example with sharingStripEveryKey 3: the first two ends raise it to 2 and 3, the
        // third finds 3 ≥ 3, resets it to 1 and sets the show flag, so the strip is due every
        // third session; with 0 it is due every session.
        int shareStripSessionCount = preferences.getInt("shareStripSessionCount", 1);
        if ((shareStripSessionCount > 0) && (shareStripSessionCount >= preferences.getInt(PrefKeys.sharingStripEveryKey, 0))) {
            preferencesEditor.putInt("shareStripSessionCount", 1);
            preferencesEditor.putBoolean(PrefKeys.shareStripShowKey, true);
        } else {
            preferencesEditor.putInt("shareStripSessionCount", shareStripSessionCount + 1);
        }
        preferencesEditor.apply();

        if (unlockPopupDisplayed == false) {
            showShareStripIfNeeded();
        }

        getPlayer().stopForegroundNotification();
    }
    /**
     * Fills the timer text before playback. Endless looping sets totalDurationMs to
     * Integer.MAX_VALUE and shows the loop label. Otherwise each queued file's length is read from
     * its asset metadata and summed, and a file that cannot be read adds nothing. Example: 754,000
     * ms of voice and 90,000 ms of background show "12:34 + 01:30" and the background label.
     */
    private void updateDurationText() {
        int duration = 0;
        int currentDuration;

        if (loopCount == -1) {
            totalDurationMs = Integer.MAX_VALUE;
            timerTextView.setText(Strings.voiceLoopStatusLoop);
            return;
        }

        for (String track : trackPaths) {
            AssetManager am = App.getContext().getAssets();
            try {
                AssetFileDescriptor afd = am.openFd(toM4aPath(track));
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                afd.close();
                currentDuration = Integer.parseInt(time);
                duration += currentDuration;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Adds to the 0 that initAudio sets just before, so a second call without that reset would
        // count the queue twice.
        totalDurationMs += duration;

        int minutesOfTotal = (totalDurationMs / 60000);
        int secondOfTotal = (totalDurationMs % 60000) / 1000;



        int minutesBackgroundOfRemaining  = remainingMs / 60000;
        int secondsBackgroundOfRemaining  = (remainingMs % 60000) / 1000;

        timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d + %02d:%02d %s", minutesOfTotal, secondOfTotal, minutesBackgroundOfRemaining, secondsBackgroundOfRemaining, Strings.backgroundLabel));
    }

    /**
     * Returns everything to the start of a session: the voice and awaken players are released,
     * focus is given back, all ServicePlayer timers are cancelled, UI and counters reset, the
     * queue rebuilt from preferences, the first track loaded but not started, and the background
     * and hypnotic players rebuilt. trackPaths must be complete before updateDurationText reads
     * it, and trackIndex ends at 1 for the loaded first track.
     */
    public void initAudio() {

        Strings.logWarning("initializing audio");

        if ((getPlayer().getVoicePlayer() != null)) {
            Strings.logWarning("stopping voice player");
            getPlayer().getVoicePlayer().stop();
            getPlayer().getVoicePlayer().onReset();
            getPlayer().getVoicePlayer().release();
            getPlayer().setVoicePlayer(null);
        }



        AudioManager mAudioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(focusListener);
        }

        getPlayer().cancelAllTimers();

        if (awakenActive && (getPlayer().getAwakenPlayer() != null)) {

            awakenActive = false;
            getPlayer().getAwakenPlayer().release();
            getPlayer().setAwakenPlayer(null);

            Log.d("Settings", "Awaken: Reset");
        }


        // Reset ui
        playPauseButton.setBackgroundResource(R.drawable.play_button_state_hd);
        // Rewind stays disabled until an icon helper enables it on the next play or pause.
        rewindButton.setBackgroundResource(R.drawable.rewind_button_state_hd);
        rewindButton.setEnabled(false);
        // Reset variables
        voiceMode = true;
        elapsedMs = 0;
        totalDurationMs = 0;
        // A Background_Delay of -1 means the value is taken from Background_Delay_picker.
        // Otherwise Background_Delay is in seconds. For example, 2 hours gives 7,200,000 ms and
        // 90 seconds gives 90,000 ms.
        remainingMs =
                (preferences.getInt(PrefKeys.Background_Delay, 0) == -1) ?
                        preferences.getInt(PrefKeys.Background_Delay_picker, 0)*1000*60*60 :
                        preferences.getInt(PrefKeys.Background_Delay, 0) * 1000;

        if (!loopCountLoaded) {
            loopCountLoaded = true;
            loopCount = preferences.getInt(PrefKeys.Voice_loop, 1);
        }

        updateLoopText();

        spinnerWheel.setProgress(0);
        innerSpinnerWheel.setProgress(0);

        // Build play queue

        ArrayList<String> trackList = new ArrayList<>();

        // The "apply_audio_off" flag set by applyAudioOffSetting is consumed here. It turns on
        // Apply_instructions, turns off the intro and clears itself, so the change is applied
        // once, on the next rebuild.
        if (preferences.getBoolean("apply_audio_off", false)) {
            preferencesEditor.putBoolean(PrefKeys.Apply_instructions, true);
            preferencesEditor.putBoolean(PrefKeys.Instructions_On, false);
            preferencesEditor.putBoolean("apply_audio_off", false);
            preferencesEditor.apply();
        }

        if (preferences.getBoolean(PrefKeys.Instructions_On, true) == true) {
            trackList.add(PrefKeys.instructionsAudioFile);
        }

        // Endless looping still needs a finite queue, so it gets 65 rounds, while the timer text
        // shows the loop label instead of a total.
        int loopIteration;
        if (loopCount == -1) {
            // Infinite loop
            loopIteration = 65;
        } else {
            loopIteration = loopCount;
        }

        boolean repeatInduction = preferences.getBoolean(PrefKeys.Repeat_Induction, true);

        // Add induction and hypnotic sessions
        for (int count = 0; count < loopIteration; count++) {

            // The induction always opens the first round. Later rounds repeat it only when
            // Repeat_Induction is on. For example, 3 loops with repeat off give induction,
            // session, session, session.
            if ((count == 0) || repeatInduction ) { // add induction
                trackList.add(toM4aPath(preferences.getString(PrefKeys.induction_val, PrefKeys.inductionAAudioFile)));
            }
            // Add Hypnotic Session
            trackList.add(PrefKeys.hypnoticSessionAudioFile);

        }

        // Start audio
        getPlayer().setVoicePlayer(new IndexedAssetPlayer(App.getContext()));


        // Only the first track is loaded now; later ones are loaded by onPlaybackEnded as each one
        // ends.
        if (getPlayer().getVoicePlayer() != null) {
            getPlayer().getVoicePlayer().loadAsset(App.getContext(),trackList.get(0));
            getPlayer().getVoicePlayer().setSource();
            getPlayer().getVoicePlayer().setVolume(getVoiceVolume(),getVoiceVolume());
            getPlayer().getVoicePlayer().setPlaybackEndListener(this);
        }


        // The awaken file joins the queue only when awaken is on and set to follow the voice
        // directly; with awakenAfterEndingKey set, CountdownTask plays it after the background
        // time instead.
        if ((preferences.getBoolean(PrefKeys.Awaken_on, true) == true) &&
                (preferences.getBoolean(PrefKeys.awakenAfterEndingKey, false) == false)) {  //Awaken is enabled
            trackList.add(PrefKeys.awakenAudioFile);
                 }

        int i = 0;
        trackPaths = new String[trackList.size()];

        for (String path : trackList) {
            trackPaths[i] = path;
            i++;
        }

        // update with total of background and voice duration

        updateDurationText();

        initBackgroundAudio();

        initHypnoticAudio();

        trackIndex = 1;
    }

    /**
     * Runs on the progress Timer and hands each tick to the UI thread; a tick that finds the
     * fragment detached does nothing.
     */
    public class ProgressTask extends TimerTask {

        private void updateProgress() {

            try {
                // A voice player that exists but is not playing does not advance elapsedMs, so
                // paused time is not counted.
                if (((getPlayer().getVoicePlayer() != null)) && (!getPlayer().getVoicePlayer().isPlaying())) {
                    Strings.logWarning("voice player not playing returning from timer task");
                    return;
                }

                elapsedMs += 500;

                int minutesOfTotal = ((totalDurationMs - elapsedMs) / 60000);
                int secondOfTotal = ((totalDurationMs - elapsedMs) % 60000) / 1000;


                // With a finite queue and no background time after it, the background and hypnotic
                // layers start fading out once 12 s or less of voice remain. Example: a total of
                // 600,000 ms and 588,000 ms elapsed give 0:12, and the fading flags stop later
                // ticks from restarting the fades.
                if ((minutesOfTotal <= 0) && (secondOfTotal <= 12) && (remainingMs == 0) && (loopCount != -1)) {
                    if (!backgroundFading && (getPlayer().getBackgroundPlayer() != null) && (getPlayer().getBackgroundPlayer().isPlaying())) {
                        backgroundFading = true;
                        fadeOutBackground();
                    }

                    if (!hypnoticFading && (getPlayer().getHypnoticPlayer() != null) && (getPlayer().getHypnoticPlayer().isPlaying())) {

                        hypnoticFading = true;
                        fadeOutHypnotic();

                    }

                }

                int minutesBackgroundOfRemaining = (remainingMs / 60000);
                int secondsBackgroundOfRemaining = (remainingMs % 60000) / 1000;

                // Example: 300,000 of 600,000 ms gives 0.5, drawn as 180 of 360.
                float progress = (float) elapsedMs / (float) totalDurationMs;

                // Endless looping shows only the loop label and leaves the wheels as they are.
                if (loopCount == -1) {

                    timerTextView.setText(Strings.voiceLoopStatusLoop);
                    return;
                }

                spinnerWheel.setProgress((int) (progress * 360));
                innerSpinnerWheel.setProgress((int) (progress * 360));

                timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d + %02d:%02d %s", minutesOfTotal, secondOfTotal, minutesBackgroundOfRemaining, secondsBackgroundOfRemaining, Strings.backgroundLabel));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {


            if (getActivity() == null) {
                Strings.logWarning("activity null returning from timer");
                return;
            }

            getActivity().runOnUiThread(this::updateProgress);
        }
    }

    @Override
    public void onClick(View view) {
        // Any tap first hides a visible share strip and clears ducked, so a manual toggle is not
        // undone by a later focus gain.
        if ((shareStripLayout != null) && (shareStripLayout.getVisibility() == View.VISIBLE)) {
            animateShareStrip(false, 0);
        }

        setDucked(false);

        if (view.getId() == playPauseButton.getId()) {
            captureAndApplyVolumes();
            voicePaused = false;
            togglePlayPause();
        } else if ((view == rewindButton) && (getParentFragmentManager() != null)) {
            AppHelper.logAnalyticsEvent(getActivity(),"listen_rewind_btn_click");
            ChoiceDialogFragment fragment = new ChoiceDialogFragment(this, Strings.appName, -1, false);
            fragment.show(getParentFragmentManager(), "100");
        }
    }

    /**
     * Saves the slider value under its preference key and applies the scaled gain to the matching
     * player. Moving the background or hypnotic slider cancels that layer's fade-in so the timer
     * does not overwrite the new gain. The voice value is saved only while a voice player exists.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (getPlayer() == null) {
            return;
        }

        if (seekBar == voiceSeekBar) {
            if (getPlayer().getVoicePlayer() != null) {
                preferencesEditor.putInt(PrefKeys.Voice_volume, progress);
                if (getPlayer().getVoicePlayer() != null) {
                    getPlayer().getVoicePlayer().setVolume(getVoiceVolume(), getVoiceVolume());
                }
            }
        } else if (seekBar == backgroundSeekBar) {
            getPlayer().cancelBackgroundFadeInTimer();
            preferencesEditor.putInt(PrefKeys.Background_volume, progress);
            if (getPlayer().getBackgroundPlayer() != null) {
                getPlayer().getBackgroundPlayer().setVolume(getBackgroundVolume(), getBackgroundVolume());
            }
        } else if (seekBar == hypnoticSeekBar) {
            preferencesEditor.putInt(PrefKeys.Hypnotic_volume, progress);
            if (getPlayer().getHypnoticPlayer() != null) {
                getPlayer().cancelHypnoticFadeInTimer();
                getPlayer().getHypnoticPlayer().setVolume(getHypnoticVolume(), getHypnoticVolume());
            }
        }
        preferencesEditor.apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Starting to drag any slider hides a visible share strip.
        if ((shareStripLayout != null) && (shareStripLayout.getVisibility() == View.VISIBLE)) {
            animateShareStrip(false, 0);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs the background-only countdown after the voice queue; like ProgressTask it hands ticks
     * to the UI thread and skips them while detached.
     */
    public class CountdownTask extends TimerTask {

        private void updateCountdown() {

            // With neither layer present there is nothing to count down, so the session ends at
            // once.
            if ((getPlayer().getBackgroundPlayer() == null) && (getPlayer().getHypnoticPlayer() == null)) {
                Strings.logWarning("background player null returning from timer task");
                remainingMs = 0;
                Log.d("Settings", "Awaken: Completed!");
                onSessionEnd();
                initAudio();
                rewindButton.setEnabled(false);
                return;
            }

            remainingMs -= 500;

            // At 0 the awaken track starts if it is set to follow the background and is not
            // already running, after all timers, this countdown included, are cancelled. Otherwise
            // the session ends and the queue is rebuilt.
            if (remainingMs <= 0) { // Awaken Trigger
                remainingMs = 0;

                if (!awakenActive && (preferences.getBoolean(PrefKeys.Awaken_on, true) == true) &&
                        (preferences.getBoolean(PrefKeys.awakenAfterEndingKey, false) == true)) {  //Awaken is enabled
                    getPlayer().cancelAllTimers();
                    startAwakenTrack();

                } else {
                    onSessionEnd();
                    initAudio();

                    rewindButton.setEnabled(false);
                    return;
                }

            }

            int minutesOfTotal = ((totalDurationMs - elapsedMs) / 60000);
            int secondOfTotal = ((totalDurationMs - elapsedMs) % 60000) / 1000;

            int minutesBackgroundOfRemaining = (remainingMs / 60000);
            int secondsBackgroundOfRemaining = (remainingMs % 60000) / 1000;

            // The fades start when the display reads 12 s. remainingMs moves in 500 ms steps from
            // a whole number of seconds, so both 12,500 and 12,000 show 12, and the fading flags
            // make the second of those ticks start nothing new.
            if ((minutesBackgroundOfRemaining <= 0) && (secondsBackgroundOfRemaining == 12) && (loopCount != -1)) {
                if (!backgroundFading && (getPlayer().getBackgroundPlayer() != null) && (getPlayer().getBackgroundPlayer().isPlaying())) {
                    backgroundFading = true;

                    fadeOutBackground();
                }
                if (!hypnoticFading && (getPlayer().getHypnoticPlayer() != null) && (getPlayer().getHypnoticPlayer().isPlaying())) {

                    hypnoticFading = true;
                    fadeOutHypnotic();

                }

            }

            // Endless looping shows 00:00 for the voice part.
            if (loopCount == -1) {
                minutesOfTotal = 0;
                secondOfTotal = 0;
            }
            timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d + %02d:%02d %s", minutesOfTotal, secondOfTotal, minutesBackgroundOfRemaining, secondsBackgroundOfRemaining, Strings.backgroundLabel));
        }
        @Override
        public void run() {

            if (getActivity() == null) {
                Strings.logWarning("activity null returning from timer");

                return;
            }

            getActivity().runOnUiThread(this::updateCountdown);
        }
    }

    /**
     * Drops icon updates and rebuilds still queued on handler, so none of them reaches views after
     * they are destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        handler.removeCallbacksAndMessages(null);
    }

}
