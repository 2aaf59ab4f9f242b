package com.elneria.selfesteem;

import CustomComponents.AssetPlayer;
import CustomComponents.IndexedAssetPlayer;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that holds the audio players and timers and keeps a foreground notification while
 * playback runs; clients reach it through LocalBinder.
 */
public class ServicePlayer extends Service {

    private final IBinder binder = new LocalBinder();
    private ActionReceiver actionReceiver;
    /**
     * Static so callers can check for a shown notification without a service reference; null means
     * none is shown.
     */
    private static Notification notification;
    private void updateNotification(){
        // Rebuilds only when a notification is already shown, so an update broadcast never starts
        // the foreground state by itself.
        if(getNotification()!=null){
            notification = NotificationBuilder.buildNotification(ServicePlayer.this, isPlaying() ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play);
            // Uses the same id as startForegroundSafely, so the shown notification is replaced
            // rather than a second one added.
            startForeground(PrefKeys.awakenAfterEndingValue, notification);
        }
    }
    /**
     * Both action names carry the package name so they differ from other apps' broadcasts.
     */
    public static String getPlayPauseAction(){
        return App.getContext().getPackageName() + ".ACTION_PLAY_PAUSE";
    }
    public static String getUpdateAction(){
        return App.getContext().getPackageName() + ".ACTION_UPDATE";
    }

    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final String action = intent.getAction();
                if(action!=null){
                    if (action.equalsIgnoreCase(getPlayPauseAction())) {
                        // Volumes and the voice-pause flag are reset before the toggle, so the
                        // toggle acts on that reset state.
                        getAudioPlayer().restoreVolumes();
                        getAudioPlayer().setVoicePaused(false);
                        getAudioPlayer().togglePlayPause();
                    }
                    else if(action.equalsIgnoreCase(getUpdateAction()))
                    {
                        updateNotification();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static Notification getNotification(){
        return notification;
    }
    private AudioPlayer audioPlayer;
    private Timer sleepTimer;
    private Timer tickTimer;
    private Timer loopTimer;
    private Timer fadeInTimer;
    private IndexedAssetPlayer primaryController;
    private Timer fadeOutTimer;
    private AssetPlayer secondaryTrack;
    private AssetPlayer primaryTrack;
    private Timer secondTimer;
    private AudioPlayer.ProgressTask pollTask;
    private IndexedAssetPlayer primaryListener;
    private Timer pollTimer;
    private AudioPlayer.CountdownTask countdownTask;

    public AssetPlayer getSecondaryTrack() {
        return secondaryTrack;
    }
    public void setSecondaryTrack(AssetPlayer secondaryTrack) {
        this.secondaryTrack = secondaryTrack;
    }

    public AssetPlayer getPrimaryTrack() {
        return primaryTrack;
    }
    public void setPrimaryTrack(AssetPlayer primaryTrack) {
        this.primaryTrack = primaryTrack;
    }

    public IndexedAssetPlayer getPrimaryController() {
        return primaryController;
    }
    public void setPrimaryController(IndexedAssetPlayer primaryController) {
        this.primaryController = primaryController;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }
    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public Timer getPollTimer() {
        return pollTimer;
    }
    public void setPollTimer(Timer pollTimer) {
        this.pollTimer = pollTimer;
    }

    public Timer getSleepTimer() {
        return sleepTimer;
    }
    public void setSleepTimer(Timer sleepTimer) {
        this.sleepTimer = sleepTimer;
    }

    public Timer getTickTimer() {
        return tickTimer;
    }
    public void setTickTimer(Timer tickTimer) {
        this.tickTimer = tickTimer;
    }

    public Timer getLoopTimer() {
        return loopTimer;
    }
    public void setLoopTimer(Timer loopTimer) {
        this.loopTimer = loopTimer;
    }

    public Timer getFadeInTimer() {
        return fadeInTimer;
    }
    public void setFadeInTimer(Timer fadeInTimer) {
        this.fadeInTimer = fadeInTimer;
    }

    public Timer getFadeOutTimer() {
        return fadeOutTimer;
    }
    public void setFadeOutTimer(Timer fadeOutTimer) {
        this.fadeOutTimer = fadeOutTimer;
    }

    public Timer getSecondTimer() {
        return secondTimer;
    }
    public void setSecondTimer(Timer secondTimer) {
        this.secondTimer = secondTimer;
    }

    public void startForegroundSafely() {
        try{
            // Goes foreground only if one of the two players reports e(); otherwise nothing is
            // shown.
            if((getPrimaryController()!=null && getPrimaryController().e()) || (getPrimaryTrack()!=null && getPrimaryTrack().e())){
                notification = NotificationBuilder.buildNotification(ServicePlayer.this, R.drawable.ic_notif_pause);
                startForeground(PrefKeys.awakenAfterEndingValue, notification);
            }
        }catch (Exception ignored){}
    }
    public void stopForegroundNotification() {
        // The static field is cleared too, so updateNotification stops rebuilding until
        // startForegroundSafely runs again.
        stopForeground(true);
        notification = null;
    }

    public Timer volumeTimer;
    public Timer getVolumeTimer() {
        return volumeTimer;
    }
    public void setVolumeTimer(Timer volumeTimer) {
        this.volumeTimer = volumeTimer;
    }
    /**
     * Can be called repeatedly: each step checks for null and both fields end null; purge drops
     * the cancelled tasks from the timer queue.
     */
    public void cancelVolumeTask(){
        if(volumeTimer!=null){
            volumeTimer.cancel();
            volumeTimer.purge();
        }
        volumeTimer =null;

        if(countdownTask!=null){
            countdownTask.cancel();
        }
        countdownTask = null;
    }

    public AudioPlayer.CountdownTask getVolumeListener() {
        return countdownTask;
    }
    public void setVolumeListener(AudioPlayer.CountdownTask countdownTask) {
        this.countdownTask = countdownTask;
    }

    /**
     * Each player is detached with m(null) and gets i() before its reference is dropped; null
     * players are skipped.
     */
    public void releaseControllers(){
        if(getPrimaryController()!=null){
            getPrimaryController().m(null);
            getPrimaryController().i();
            setPrimaryController(null);
        }
        if(getSecondaryTrack()!=null){
            getSecondaryTrack().m(null);
            getSecondaryTrack().i();
            setSecondaryTrack(null);
        }
        if(getPrimaryTrack()!=null){
            getPrimaryTrack().m(null);
            getPrimaryTrack().i();
            setPrimaryTrack(null);
        }
    }

    /**
     * Same pattern as cancelVolumeTask, for the tick timer and poll task.
     */
    public void cancelTickTask(){
        if(tickTimer !=null){
            tickTimer.cancel();
            tickTimer.purge();
        }
        tickTimer =null;

        if(pollTask !=null){
            pollTask.cancel();
        }
        pollTask = null;
    }
    public AudioPlayer.ProgressTask getSecondListener() {
        return pollTask;
    }
    public void setSecondListener(AudioPlayer.ProgressTask pollTask) {
        this.pollTask = pollTask;
    }
    public IndexedAssetPlayer getPrimaryListener() {
        return primaryListener;
    }
    public void setPrimaryListener(IndexedAssetPlayer primaryListener) {
        this.primaryListener = primaryListener;
    }
    /**
     * Same test that startForegroundSafely uses: true if either player reports e().
     */
    public boolean isPlaying() {
        return (getPrimaryController()!=null && getPrimaryController().e()) || (getPrimaryTrack()!=null && getPrimaryTrack().e());
    }

    /**
     * Stops only the volume and tick work; cancelAllTimers covers the other six timers.
     */
    public void cancelTimers(){
        cancelVolumeTask();
        cancelTickTask();
    }

    public void cancelFadeInTimer(){
        if(getFadeInTimer()!=null){
            getFadeInTimer().cancel();
            setFadeInTimer(null);
        }
    }
    public void cancelFadeOutTimer(){
        if(getFadeOutTimer()!=null){
            getFadeOutTimer().cancel();
            setFadeOutTimer(null);
        }
    }

    public void cancelPollTimer(){
        if(getPollTimer()!=null){
            getPollTimer().cancel();
            setPollTimer(null);
        }
    }
    public void cancelSleepTimer(){
        if(getSleepTimer()!=null){
            getSleepTimer().cancel();
            setSleepTimer(null);
        }
    }
    public void cancelSecondTimer(){
        if(getSecondTimer()!=null){
            getSecondTimer().cancel();
            setSecondTimer(null);
        }
    }
    public void cancelLoopTimer(){
        if(getLoopTimer()!=null){
            getLoopTimer().cancel();
            setLoopTimer(null);
        }
    }

    /**
     * Leaves the volume and tick timers running; call cancelTimers for those.
     */
    public void cancelAllTimers(){
        cancelFadeInTimer();
        cancelFadeOutTimer();
        cancelSecondTimer();
        cancelPollTimer();
        cancelLoopTimer();
        cancelSleepTimer();
    }

    //--                     ----------------- boilerplate start   -------------------------//
    //--                     ----------------- boilerplate start   -------------------------//
    //--                     ----------------- boilerplate start   -------------------------//
    @Override
    public IBinder onBind(Intent intent) {
        Log.w("ServicePlayer", "onBind");
        return binder;
    }
    @Override
    public void onCreate() {
        // Registered for the whole life of the service; onDestroy unregisters it exactly once.
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServicePlayer.getPlayPauseAction());
        filter.addAction(ServicePlayer.getUpdateAction());
        registerReceiver(actionReceiver, filter);
    }
    @Override
    public void onDestroy() {
        // Players are released first, then the notification is removed and the receiver registered
        // in onCreate is unregistered.
        releaseControllers();
        stopForeground(true);
        unregisterReceiver(actionReceiver);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.w("ServicePlayer", "onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }
    /**
     * Returns this instance directly, so only clients in the same process can use it.
     */
    class LocalBinder extends Binder {
        ServicePlayer getService() {
            return ServicePlayer.this;
        }
    }
    //--                     ----------------- boilerplate END     -------------------------//
    //--                     ----------------- boilerplate END     -------------------------//
    //--                     ----------------- boilerplate END     -------------------------//
}
