/*
 * Holds long-lived audio state for the listening screen: the voice, hypnotic, background and
 * awaken players, the fragment itself, and the timers and tasks for countdown, progress and fades.
 * Callers bind through LocalBinder, hand these objects in with the setters, and later stop them
 * with the cancel and release helpers. While voice or background audio plays,
 * startForegroundSafely shows a media notification. The ACTION_UPDATE broadcast rebuilds it with a
 * play or pause icon, and ACTION_PLAY_PAUSE forwards a toggle to the fragment. onDestroy cancels
 * all timers, releases the players, removes the notification and unregisters the receiver.
 */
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

public class ServicePlayer extends Service {

    private final IBinder binder = new LocalBinder();
    private ActionReceiver actionReceiver;
    /**
     * This field is static so getNotification() can be checked from outside the service. A
     * non-null value means a foreground notification is showing: startForegroundSafely sets it,
     * and stopForegroundNotification and onDestroy clear it.
     */
    private static Notification notification;
    private void updateNotification(){
        // The notification is rebuilt only while one is showing, so an update broadcast never
        // brings a stopped service back to the foreground.
        if(getNotification()!=null){
            // Uses the pause icon while isPlaying() is true and the play icon otherwise.
            notification = MediaNotificationHelper.buildNotification(ServicePlayer.this, isPlaying() ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play);
            // Reusing the same id replaces the shown notification in place rather than adding a
            // second one.
            startForeground(PrefKeys.awakenAfterEndingValue, notification);
        }
    }
    public static String getPlayPauseAction(){
        // Both action strings are prefixed with the package name, and the receiver compares
        // against them ignoring case.
        return App.getContext().getPackageName() + ".ACTION_PLAY_PAUSE";
    }
    public static String getUpdateAction(){
        return App.getContext().getPackageName() + ".ACTION_UPDATE";
    }

    /**
     * This is an inner (non-static) class, so it reaches the fragment and notification of the
     * service instance that created it.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                final String action = intent.getAction();
                if(action!=null){
                    if (action.equalsIgnoreCase(getPlayPauseAction())) {
                        // Volumes are restored and the voice unpaused before the toggle, so the
                        // toggle acts on restored volumes and a voice that is not paused.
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
                // Exceptions are printed and not rethrown, so a failed toggle or update does not
                // propagate out of onReceive.
                e.printStackTrace();
            }
        }
    }

    public static Notification getNotification(){
        return notification;
    }
    /**
     * The fragment that play/pause broadcasts are forwarded to. It stays null until setAudioPlayer
     * is called, and a toggle before then ends in the receiver's catch.
     */
    private ListenFragment audioPlayer;
    /**
     * Each timer field is set by a caller and cleared by its cancel method, and none is created in
     * this class.
     */
    private Timer duckFadeInTimer;
    private Timer progressTimer;
    private Timer duckFadeOutTimer;
    private Timer backgroundFadeInTimer;
    private IndexedAssetPlayer voicePlayer;
    private Timer backgroundFadeOutTimer;
    private AssetPlayer hypnoticPlayer;
    private AssetPlayer backgroundPlayer;
    private Timer hypnoticFadeInTimer;
    private ListenFragment.ProgressTask progressTask;
    private IndexedAssetPlayer awakenPlayer;
    private Timer hypnoticFadeOutTimer;
    private ListenFragment.CountdownTask countdownTask;

    public AssetPlayer getHypnoticPlayer() {
        return hypnoticPlayer;
    }
    public void setHypnoticPlayer(AssetPlayer hypnoticPlayer) {
        this.hypnoticPlayer = hypnoticPlayer;
    }

    public AssetPlayer getBackgroundPlayer() {
        return backgroundPlayer;
    }
    public void setBackgroundPlayer(AssetPlayer backgroundPlayer) {
        this.backgroundPlayer = backgroundPlayer;
    }

    public IndexedAssetPlayer getVoicePlayer() {
        return voicePlayer;
    }
    public void setVoicePlayer(IndexedAssetPlayer voicePlayer) {
        this.voicePlayer = voicePlayer;
    }

    public ListenFragment getAudioPlayer() {
        return audioPlayer;
    }
    public void setAudioPlayer(ListenFragment audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public Timer getHypnoticFadeOutTimer() {
        return hypnoticFadeOutTimer;
    }
    public void setHypnoticFadeOutTimer(Timer hypnoticFadeOutTimer) {
        this.hypnoticFadeOutTimer = hypnoticFadeOutTimer;
    }

    public Timer getDuckFadeInTimer() {
        return duckFadeInTimer;
    }
    public void setDuckFadeInTimer(Timer duckFadeInTimer) {
        this.duckFadeInTimer = duckFadeInTimer;
    }

    public Timer getProgressTimer() {
        return progressTimer;
    }
    public void setProgressTimer(Timer progressTimer) {
        this.progressTimer = progressTimer;
    }

    public Timer getDuckFadeOutTimer() {
        return duckFadeOutTimer;
    }
    public void setDuckFadeOutTimer(Timer duckFadeOutTimer) {
        this.duckFadeOutTimer = duckFadeOutTimer;
    }

    public Timer getBackgroundFadeInTimer() {
        return backgroundFadeInTimer;
    }
    public void setBackgroundFadeInTimer(Timer backgroundFadeInTimer) {
        this.backgroundFadeInTimer = backgroundFadeInTimer;
    }

    public Timer getBackgroundFadeOutTimer() {
        return backgroundFadeOutTimer;
    }
    public void setBackgroundFadeOutTimer(Timer backgroundFadeOutTimer) {
        this.backgroundFadeOutTimer = backgroundFadeOutTimer;
    }

    public Timer getHypnoticFadeInTimer() {
        return hypnoticFadeInTimer;
    }
    public void setHypnoticFadeInTimer(Timer hypnoticFadeInTimer) {
        this.hypnoticFadeInTimer = hypnoticFadeInTimer;
    }

    public void startForegroundSafely() {
        try{
            // Goes foreground only if one of the two players is playing; otherwise nothing is
            // shown.
            if((getVoicePlayer()!=null && getVoicePlayer().isPlaying()) || (getBackgroundPlayer()!=null && getBackgroundPlayer().isPlaying())){
                // Built with the pause icon, which matches the playing state just tested.
                Notification shown = MediaNotificationHelper.buildNotification(ServicePlayer.this, R.drawable.ic_notif_pause);
                startForeground(PrefKeys.awakenAfterEndingValue, shown);
                notification = shown;
            }
        }catch (Exception ignored){}
    }
    public void stopForegroundNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        notification = null;
    }

    /**
     * Reachable directly as well as through its accessors. cancelCountdownTimer is where it is
     * cleared together with its task.
     */
    public Timer countdownTimer;
    public Timer getCountdownTimer() {
        return countdownTimer;
    }
    public void setCountdownTimer(Timer countdownTimer) {
        this.countdownTimer = countdownTimer;
    }
    public void cancelCountdownTimer(){
        if(countdownTimer!=null){
            // cancel() stops the timer thread and drops scheduled tasks, and purge() clears
            // cancelled tasks from the queue. The task is cancelled separately too. Both fields
            // end up null even if they were already null, so repeated calls are harmless.
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        countdownTimer =null;

        if(countdownTask!=null){
            countdownTask.cancel();
        }
        countdownTask = null;
    }

    public ListenFragment.CountdownTask getCountdownTask() {
        return countdownTask;
    }
    public void setCountdownTask(ListenFragment.CountdownTask countdownTask) {
        this.countdownTask = countdownTask;
    }

    /**
     * Each player's end listener is cleared and the player released before its reference is
     * dropped; null players are skipped.
     */
    public void releaseControllers(){
        if(getVoicePlayer()!=null){
            // The listener is removed first so release cannot trigger the old end callback.
            getVoicePlayer().setPlaybackEndListener(null);
            getVoicePlayer().release();
            setVoicePlayer(null);
        }
        if(getHypnoticPlayer()!=null){
            getHypnoticPlayer().setPlaybackEndListener(null);
            getHypnoticPlayer().release();
            setHypnoticPlayer(null);
        }
        if(getBackgroundPlayer()!=null){
            getBackgroundPlayer().setPlaybackEndListener(null);
            getBackgroundPlayer().release();
            setBackgroundPlayer(null);
        }
    }

    /**
     * Same pattern as cancelCountdownTimer, for the progress timer and task.
     */
    public void cancelProgressTimer(){
        if(progressTimer !=null){
            progressTimer.cancel();
            progressTimer.purge();
        }
        progressTimer =null;

        if(progressTask !=null){
            progressTask.cancel();
        }
        progressTask = null;
    }
    public ListenFragment.ProgressTask getProgressTask() {
        return progressTask;
    }
    public void setProgressTask(ListenFragment.ProgressTask progressTask) {
        this.progressTask = progressTask;
    }
    public IndexedAssetPlayer getAwakenPlayer() {
        return awakenPlayer;
    }
    public void setAwakenPlayer(IndexedAssetPlayer awakenPlayer) {
        this.awakenPlayer = awakenPlayer;
    }
    /**
     * Same test that startForegroundSafely uses: true if either player is playing.
     */
    public boolean isPlaying() {
        return (getVoicePlayer()!=null && getVoicePlayer().isPlaying()) || (getBackgroundPlayer()!=null && getBackgroundPlayer().isPlaying());
    }

    /**
     * Stops only the countdown and progress work; cancelAllTimers calls it with the other six
     * timers.
     */
    public void cancelTimers(){
        cancelCountdownTimer();
        cancelProgressTimer();
    }

    public void cancelBackgroundFadeInTimer(){
        // Fade timers are cancelled without a purge and then set to null, so a second call finds
        // null and does nothing.
        if(getBackgroundFadeInTimer()!=null){
            getBackgroundFadeInTimer().cancel();
            setBackgroundFadeInTimer(null);
        }
    }
    public void cancelBackgroundFadeOutTimer(){
        if(getBackgroundFadeOutTimer()!=null){
            getBackgroundFadeOutTimer().cancel();
            setBackgroundFadeOutTimer(null);
        }
    }

    public void cancelHypnoticFadeOutTimer(){
        if(getHypnoticFadeOutTimer()!=null){
            getHypnoticFadeOutTimer().cancel();
            setHypnoticFadeOutTimer(null);
        }
    }
    public void cancelDuckFadeInTimer(){
        if(getDuckFadeInTimer()!=null){
            getDuckFadeInTimer().cancel();
            setDuckFadeInTimer(null);
        }
    }
    public void cancelHypnoticFadeInTimer(){
        if(getHypnoticFadeInTimer()!=null){
            getHypnoticFadeInTimer().cancel();
            setHypnoticFadeInTimer(null);
        }
    }
    public void cancelDuckFadeOutTimer(){
        if(getDuckFadeOutTimer()!=null){
            getDuckFadeOutTimer().cancel();
            setDuckFadeOutTimer(null);
        }
    }

    /**
     * Stops both duck fades. cancelAllTimers stops them too, in the other order, which does not
     * matter because each fade is independent.
     */
    public void cancelDuckTimers(){
        cancelDuckFadeInTimer();
        cancelDuckFadeOutTimer();
    }

    /**
     * Cancels every timer, the countdown and progress timers included.
     */
    public void cancelAllTimers(){
        cancelTimers();
        cancelBackgroundFadeInTimer();
        cancelBackgroundFadeOutTimer();
        cancelHypnoticFadeInTimer();
        cancelHypnoticFadeOutTimer();
        cancelDuckFadeOutTimer();
        cancelDuckFadeInTimer();
    }

    //--                     ----------------- boilerplate start   -------------------------//
    //--                     ----------------- boilerplate start   -------------------------//
    //--                     ----------------- boilerplate start   -------------------------//
    @Override
    public IBinder onBind(Intent intent) {
        Log.w("ServicePlayer", "onBind");
        // Every client gets the same binder, which gives access to this instance.
        return binder;
    }
    @Override
    public void onCreate() {
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServicePlayer.getPlayPauseAction());
        filter.addAction(ServicePlayer.getUpdateAction());
        // The receiver hears only the two package-prefixed actions built by the static getters.
        registerReceiver(actionReceiver, filter);
    }
    @Override
    public void onDestroy() {
        // Timers are cancelled and players released first, then the notification is removed and
        // the receiver registered in onCreate is unregistered.
        cancelAllTimers();
        releaseControllers();
        stopForeground(true);
        notification = null;
        unregisterReceiver(actionReceiver);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.w("ServicePlayer", "onUnbind");
        // Returning false means onRebind is not called when a client binds again after all clients
        // have unbound.
        return false;
    }
    class LocalBinder extends Binder {
        /**
         * Clients in the same process cast the IBinder from onBind to LocalBinder and call this
         * method to get the service object.
         */
        ServicePlayer getService() {
            return ServicePlayer.this;
        }
    }
    //--                     ----------------- boilerplate END     -------------------------//
    //--                     ----------------- boilerplate END     -------------------------//
    //--                     ----------------- boilerplate END     -------------------------//
}
