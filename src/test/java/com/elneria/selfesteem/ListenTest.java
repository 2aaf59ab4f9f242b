/*
 * Drives the Listen screen and ServicePlayer through a started HomeActivity, with the packaged
 * clips played by ExoPlayer on the fake clock. Two clocks are used. idle advances the loopers the
 * players run on, while tick and until sleep in real time so the app's java.util.Timer threads can
 * run and post to the main looper; the volume fades and timer text are waited on that way.
 * Settings are written to the "HomeActivity" preferences before the start, and the After hook
 * cancels the service's timers.
 */
package com.elneria.selfesteem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CustomComponents.AssetPlayer;
import CustomComponents.ProgressWheel;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The Listen screen and the player service, and the rules they rest on. */
public class ListenTest extends AppTestSupport {

    /**
     * This is the screen's own preference file, not the default one; the play count, volumes and
     * toggles checked here live in it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private ServicePlayer player() {
        return home.getPlayer();
    }

    /**
     * Only 10 ms of fake time pass, enough for posted work but far short of a clip, so tests add
     * their own idle for playback.
     */
    private void click(int id) {
        home.findViewById(id).performClick();
        idle(Duration.ofMillis(10));
    }

    /** Lets the app's java.util.Timer threads run for real, then runs what they posted. */
    private static void tick(long ms) throws InterruptedException {
        // Sleeping first lets the timer threads run on the real clock; idling the main looper then
        // delivers what they posted.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks until the app reaches a state (timers run slower on a busy machine). */
    private static void until(BooleanSupplier reached) throws InterruptedException {
        // Gives up without failing after 200 ticks of 50 ms, about 10 s; the assertion after it
        // reports a state never reached.
        for (int i = 0; i < 200 && !reached.getAsBoolean(); i++) {
            tick(50);
        }
    }

    @After
    public void stopTimers() {
        // home is null when a test never started the activity, as in playerEndsOnceWithLoopingOff;
        // cancelling keeps the service's timers from running into the next test.
        if (home != null && player() != null) {
            player().cancelAllTimers();
        }
    }

    /**
     * A missing field fails the test as an AssertionError instead of a checked exception.
     */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The volume the ExoPlayer behind an app player was last given. */
    private static float volume(AssetPlayer player) {
        // The private field "player" holds the SimpleExoPlayer, whose getVolume is the level the
        // app last set.
        return ((SimpleExoPlayer) field(AssetPlayer.class, player, "player")).getVolume();
    }

    private String timerText() {
        return ((TextView) home.findViewById(R.id.listen_screen_timer_textView)).getText().toString();
    }

    private int sessionCount() {
        return prefs().getInt(PrefKeys.SessionCount, 0);
    }

    /** Plays a two-clip session (no intro, no awaken) to its end: 3 s induction, 4 s session. */
    private void playShortSession() {
        // 7.5 s covers the 3 s induction and 4 s session, plus half a second for the end to be
        // handled.
        click(R.id.listen_screen_play_pause_button);
        idle(Duration.ofMillis(7500));
    }

    /**
     * With pro false, the session end can open the unlock popup instead, as
     * sessionEndCountsAndFlagsTheShareStrip expects.
     */
    private void shortSessionPrefs(boolean pro) {
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, pro).putBoolean(PrefKeys.Instructions_On, false)
                .putBoolean(PrefKeys.Awaken_on, false).commit();
    }

    /**
     * startHome with clips the app reads as another length: 4.5 s clips make an 18 s session on
     * the timer, whose end fade starts 6 s in; the clips still play for 3 s (session 4 s, awaken 2 s).
     */
    private void startHome(int clipMs) {
        // The duration is registered for the "asset" data source before the activity is built, so
        // the lengths the screen reads at start already use it.
        StartApp.provideHost();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(clipMs));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle(Duration.ofMillis(100));
    }

    /**
     * Runs a pro session with the booster on and a headset in, from the intro to the end. Only the
     * voice plays at first. After the intro, background and booster join near silence, fade up to
     * 0.09 and 0.0675, then fade down. At the end the count is 1, the queue starts with the intro
     * again at trackIndex 1, and the timer text is restored.
     */
    @Test
    public void playSession() throws InterruptedException {
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, true).putBoolean(PrefKeys.Hypnotic_Booster, true).commit();
        startHome(4500);
        // The booster needs a headset; without one it is switched off at fade-in, as the next test
        // shows.
        audio().setWiredHeadsetOn(true);
        String before = timerText();
        assertEquals("00:18 + 00:00 Background", before);

        click(R.id.listen_screen_play_pause_button);
        assertTrue(player().getVoicePlayer().isPlaying());
        assertFalse(player().getBackgroundPlayer().isPlaying());
        // Waits in real time for the first countdown step, 00:18 to 00:17.
        until(() -> !timerText().equals(before));
        assertEquals("00:17 + 00:00 Background", timerText());
        assertTrue((int) field(ProgressWheel.class, home.findViewById(R.id.listen_screen_spinner), "progress") > 0);

        idle(Duration.ofMillis(4500)); // intro ends, the induction starts with background and booster
        AssetPlayer background = player().getBackgroundPlayer(), booster = player().getHypnoticPlayer();
        assertTrue(player().getVoicePlayer().isPlaying());
        assertTrue(background.isPlaying() && booster.isPlaying());
        assertTrue(volume(background) < 0.01f);
        // The fade-in runs on a timer, so until polls until both players reach their full levels.
        until(() -> volume(background) >= 0.09f && volume(booster) >= 0.0675f);
        assertEquals(0.09f, volume(background), 0.001f);
        assertEquals(0.0675f, volume(booster), 0.001f);
        until(() -> volume(background) < 0.085f && volume(booster) < 0.065f); // the end fade
        assertTrue(background.isPlaying() && booster.isPlaying());

        idle(Duration.ofMillis(13500)); // induction, session, awaken
        assertEquals(1, sessionCount());
        assertFalse(player().isPlaying() || player().getHypnoticPlayer().isPlaying());
        // After the end the queue is rebuilt from the start, so slot 0 holds the intro again.
        assertEquals(PrefKeys.instructionsAudioFile, home.listenFragment.trackPaths[0]);
        assertEquals(1, home.listenFragment.trackIndex);
        assertEquals(before, timerText());
    }

    @Test
    public void boosterWithoutHeadsetIsTurnedOffAtFadeIn() {
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, true).putBoolean(PrefKeys.Hypnotic_Booster, true).commit();
        startHome();
        click(R.id.listen_screen_play_pause_button);
        idle(Duration.ofMillis(3100)); // the induction starts: background yes, booster not without a headset
        assertTrue(player().getBackgroundPlayer().isPlaying());
        assertFalse(player().getHypnoticPlayer().isPlaying());
        assertFalse(prefs().getBoolean(PrefKeys.Hypnotic_Booster, true));
    }

    @Test
    public void rewindToBeginning() {
        startHome();
        click(R.id.listen_screen_play_pause_button);
        idle(Duration.ofMillis(3100)); // intro done, induction playing
        assertEquals(2, home.listenFragment.trackIndex);

        click(R.id.listen_screen_rewind_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Strings.rewindToBeginningLabel, shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(0);
        idle(Duration.ofMillis(10));
        assertEquals(1, home.listenFragment.trackIndex);
        assertFalse(player().isPlaying());
        assertFalse(home.findViewById(R.id.listen_screen_rewind_button).isEnabled());
    }

    @Test
    public void slidersSetAndStoreVolumes() {
        prefs().edit().putBoolean(PrefKeys.purchasedProKey, true).putBoolean(PrefKeys.Hypnotic_Booster, true).commit();
        startHome();
        ((SeekBar) home.findViewById(R.id.listen_screen_voice_seekbar)).setProgress(80);
        ((SeekBar) home.findViewById(R.id.listen_screen_background_seekbar)).setProgress(50);
        ((SeekBar) home.findViewById(R.id.listen_screen_hypnotic_seekbar)).setProgress(20);
        assertEquals(0.8f, volume(player().getVoicePlayer()), 0.001f);
        assertEquals(0.1f, volume(player().getBackgroundPlayer()), 0.001f);
        assertEquals(0.03f, volume(player().getHypnoticPlayer()), 0.001f);
        assertEquals(80, prefs().getInt(PrefKeys.Voice_volume, 0));
        assertEquals(50, prefs().getInt(PrefKeys.Background_volume, 0));
        assertEquals(20, prefs().getInt(PrefKeys.Hypnotic_volume, 0));
    }

    @Test
    public void audioFocusFadesPausesDucksAndResumes() throws InterruptedException {
        prefs().edit().putInt(PrefKeys.Hypnotic_volume, 0).commit(); // the fades end on time alone
        startHome();
        click(R.id.listen_screen_play_pause_button);
        // The listener comes from the last focus request, the one the play click made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        AssetPlayer voice = player().getVoicePlayer();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> !voice.isPlaying());
        assertFalse(voice.isPlaying());
        assertEquals(0f, volume(voice), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Polling until the duck fade timer is null waits for that fade to finish.
        until(() -> player().getDuckFadeInTimer() == null);
        assertTrue(voice.isPlaying());
        assertEquals(0.45f, volume(voice), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        until(() -> player().getDuckFadeOutTimer() == null);
        assertEquals(0.18f, volume(voice), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(() -> player().getDuckFadeInTimer() == null);
        assertTrue(voice.isPlaying());
        assertEquals(0.45f, volume(voice), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        until(() -> !voice.isPlaying());
        assertFalse(voice.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Real time passes so any resume a timer posted would have run, yet the voice stays
        // stopped.
        tick(300);
        assertFalse(voice.isPlaying());
    }

    @Test
    public void inductionStoredUnderItsOldExtensionStillBringsInTheBackground() {
        prefs().edit().putString(PrefKeys.induction_val, "induction_a.ogg").commit();
        startHome();
        click(R.id.listen_screen_play_pause_button);
        idle(Duration.ofMillis(3100)); // intro done, induction playing
        assertTrue(player().getBackgroundPlayer().isPlaying());
    }

    @Test
    public void playerEndsOnceWithLoopingOff() {
        StartApp.provideHost();
        AssetPlayer player = new AssetPlayer(RuntimeEnvironment.getApplication());
        int[] ends = {0};
        player.setPlaybackEndListener(p -> ends[0]++);
        player.loadAsset(RuntimeEnvironment.getApplication(), PrefKeys.awakenAudioFile);
        player.setSource();
        player.play();
        idle(Duration.ofMillis(4500)); // two lengths of the 2 s clip
        assertEquals(1, ends[0]);
        assertEquals(Player.STATE_ENDED, ((SimpleExoPlayer) field(AssetPlayer.class, player, "player")).getPlaybackState());
    }

    @Test
    public void notificationWhileAwayTogglesPlayPause() throws Exception {
        startHome();
        controller.pause();
        // Paused with nothing playing, no foreground notification is posted.
        assertEquals(null, shadowOf(player()).getLastForegroundNotification());
        controller.resume();
        click(R.id.listen_screen_play_pause_button);
        controller.pause();
        Notification shown = shadowOf(player()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notif_pause, shown.actions[0].getIcon().getResId());
        assertTrue((shadowOf(shown.actions[0].actionIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(home.getPackageName(), shadowOf(shown.actions[0].actionIntent).getSavedIntent().getPackage());

        shown.actions[0].actionIntent.send();
        idle(Duration.ofMillis(10));
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_notif_play, shadowOf(player()).getLastForegroundNotification().actions[0].getIcon().getResId());
        shown.actions[0].actionIntent.send();
        idle(Duration.ofMillis(10));
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_notif_pause, shadowOf(player()).getLastForegroundNotification().actions[0].getIcon().getResId());
        assertEquals(shown.extras.get(Notification.EXTRA_MEDIA_SESSION),
                shadowOf(player()).getLastForegroundNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
        controller.resume();
        assertTrue(shadowOf(player()).isForegroundStopped());
    }

    @Test
    public void destroyedServiceStopsItsTimersAndNotification() {
        startHome();
        click(R.id.listen_screen_play_pause_button);
        controller.pause();
        assertTrue(ServicePlayer.getNotification() != null && player().getProgressTimer() != null);
        player().onDestroy();
        assertEquals(null, ServicePlayer.getNotification());
        assertEquals(null, player().getProgressTimer());
    }

    @Test
    public void shareStripEverySecondSessionSharesAndRates() {
        shortSessionPrefs(true);
        startHome();
        View strip = home.findViewById(R.id.sharestrip_layout);
        playShortSession();
        assertEquals(1, sessionCount());
        assertEquals(View.GONE, strip.getVisibility());
        playShortSession();
        idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, strip.getVisibility());
        click(R.id.sharestrip_email);
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        idle(Duration.ofMillis(700));
        assertEquals(View.GONE, strip.getVisibility());

        playShortSession();
        playShortSession(); // the 4th session also reaches the rate threshold
        idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, strip.findViewById(R.id.sharestrip_rate).getVisibility());
        click(R.id.sharestrip_rate);
        assertEquals(RateActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        idle(Duration.ofMillis(1700));
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Clearing loopCountLoaded makes initAudio read the play count again, so each call rebuilds
     * the track list from the settings just written.
     */
    private String[] queue(int loop, boolean repeat, boolean intro, boolean awaken, boolean awakenAfterDelay) {
        prefs().edit().putInt(PrefKeys.Voice_loop, loop).putBoolean(PrefKeys.Repeat_Induction, repeat)
                .putBoolean(PrefKeys.Instructions_On, intro).putBoolean(PrefKeys.Awaken_on, awaken)
                .putBoolean(PrefKeys.awakenAfterEndingKey, awakenAfterDelay).commit();
        home.listenFragment.loopCountLoaded = false;
        home.listenFragment.initAudio();
        return home.listenFragment.trackPaths;
    }

    @Test
    public void voiceQueueFollowsPlayCountIntroAndAwaken() {
        startHome();
        String in = PrefKeys.instructionsAudioFile, ind = PrefKeys.inductionAAudioFile;
        String ses = PrefKeys.hypnoticSessionAudioFile, aw = PrefKeys.awakenAudioFile;
        TextView loopText = home.findViewById(R.id.listen_screen_loop_textView);
        assertArrayEquals(new String[]{in, ind, ses, aw}, queue(1, true, true, true, false));
        assertArrayEquals(new String[]{in, ind, ses, ind, ses, aw}, queue(2, true, true, true, false));
        assertEquals("2", loopText.getText().toString());
        assertArrayEquals(new String[]{ind, ses, ses, ses}, queue(3, false, false, true, true));
        assertArrayEquals(new String[]{in, ind, ses}, queue(1, true, true, false, false));
        assertEquals(132, queue(-1, true, true, true, false).length);
        assertEquals(View.INVISIBLE, loopText.getVisibility());
        assertEquals(Strings.voiceLoopStatusLoop, timerText());
    }

    @Test
    public void sessionEndCountsAndFlagsTheShareStrip() {
        shortSessionPrefs(false);
        startHome();
        prefs().edit().putBoolean(PrefKeys.unlockShowOnStartupKey, false).commit();
        View strip = home.findViewById(R.id.sharestrip_layout);
        playShortSession(); // unlock popup shown, strip not due
        assertEquals(UnlockActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean(PrefKeys.shareStripShowKey, false));
        playShortSession(); // due, but the unlock popup took this end
        assertEquals(2, sessionCount());
        assertTrue(prefs().getBoolean(PrefKeys.shareStripShowKey, false));
        idle(Duration.ofMillis(100));
        assertEquals(View.GONE, strip.getVisibility());

        prefs().edit().putBoolean(PrefKeys.unlockShowOnStartupKey, true).putBoolean(PrefKeys.shareStripEnabledKey, false).commit();
        playShortSession(); // disabled
        ConnectivityManager net = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline.
        shadowOf(net).setActiveNetworkInfo(null);
        prefs().edit().putBoolean(PrefKeys.shareStripEnabledKey, true).commit();
        playShortSession(); // offline
        idle(Duration.ofMillis(100));
        assertEquals(4, sessionCount());
        assertEquals(View.GONE, strip.getVisibility());
        assertTrue(prefs().getBoolean(PrefKeys.unlockPopupKey, false));

        shadowOf(net).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        playShortSession();
        idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertFalse(prefs().getBoolean(PrefKeys.shareStripShowKey, false));
    }

    @Test
    public void awakenAfterDelayPlaysToItsEndThenSessionEndsOnce() throws InterruptedException {
        prefs().edit().putBoolean(PrefKeys.Instructions_On, false).putBoolean(PrefKeys.Awaken_on, true)
                .putBoolean(PrefKeys.awakenAfterEndingKey, true).putInt(PrefKeys.Background_Delay, 1).commit();
        startHome();
        click(R.id.listen_screen_play_pause_button);
        idle(Duration.ofMillis(7100)); // voice done, the 1 s background countdown runs
        assertTrue(player().getBackgroundPlayer().isPlaying());
        assertEquals(null, player().getAwakenPlayer());
        until(() -> player().getAwakenPlayer() != null);
        AssetPlayer awaken = player().getAwakenPlayer();
        idle(Duration.ofMillis(100)); // the awaken clip loads
        assertTrue(awaken.isPlaying());
        tick(1500); // later countdown ticks must not end the session under the awaken track
        assertTrue(awaken.isPlaying());
        assertEquals(0, sessionCount());

        idle(Duration.ofMillis(3100));
        assertEquals(1, sessionCount());
        assertEquals(null, player().getAwakenPlayer());
        tick(2500);
        assertEquals(1, sessionCount());
        assertFalse(player().isPlaying());
    }
}
