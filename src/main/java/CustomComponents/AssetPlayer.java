/*
 * Plays one audio clip from the app's assets through an ExoPlayer instance, with optional looping
 * and a callback at each end of playback. A caller constructs it, calls loadAsset to build the
 * media source and attach the state listener, then setSource to prepare the player, then play,
 * pause or stop. Looping is done by the listener, not the source: it seeks back to the start when
 * ExoPlayer reports the end. The setters and that listener share the loop flag and the end
 * callback.
 */
package CustomComponents;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class AssetPlayer {
    private boolean loop;
    private boolean playing;
    private SimpleExoPlayer player;
    protected ProgressiveMediaSource mediaSource;
    protected LoopingMediaSource loopingSource;
    /**
     * Optional; while null, no end callback is made.
     */
    private PlaybackEndListener endListener;

    public AssetPlayer(Context context) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        player = new SimpleExoPlayer.Builder(context,
            renderersFactory).build();
        // The fades set volumes from their timer threads, which ExoPlayer refuses unless told not to.
        player.setThrowsWhenUsingWrongThread(false);
        setLooping(false);
    }
    /**
     * Only onPlayerStateChanged reacts; the other callbacks are empty.
     */
    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlaybackStateChanged(int state) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
           if(state == Player.STATE_ENDED){
              if(loop){
                  // playWhenReady stays true after the end, so seeking back to 0 restarts playback
                  // without another play call.
                  player.seekTo(0);
              }
               // Runs after the seek whether or not looping is on, so a looping clip notifies the
               // listener once per pass.
               if(endListener!=null)
                   endListener.onPlaybackEnded(AssetPlayer.this);
           }
        }
        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }
    };

    /**
     * In ms, as ExoPlayer reports it; until the source's length is known, ExoPlayer returns its
     * unset-time constant rather than a length.
     */
    public long getDuration() {
        return player.getDuration();
    }

    /**
     * In ms; 0 before a source is set.
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * True from play() until pause(), also while ExoPlayer still loads the clip and after its end.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    /**
     * Plays the source once; setLooping decides whether it starts again at its end.
     */
    protected void createLoopingSource() {
        loopingSource = new LoopingMediaSource(mediaSource, 1);
    }

    public void pause() {
        playing = false;
        player.setPlayWhenReady(false);
    }

    public void setSource() {
        // loadAsset must run first because it builds loopingSource; preparing starts loading, but
        // sound begins only once play sets playWhenReady.
        player.prepare(loopingSource);
    }

    public void release(){
        // The listener is removed before release so that no end event reaches endListener; the
        // player cannot be used afterwards.
        player.stop();
        player.removeListener(playerListener);
        player.release();
    }

    public void onReset() {
    }

    public void loadAsset(Context context, String path) {
        Uri assetFilePath =
            Uri.parse("file:///android_asset/" + path);
        mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context,"user-agent")).createMediaSource(assetFilePath);
        createLoopingSource();
        // The listener is attached here, not in the constructor, so looping and end callbacks only
        // work after a load.
        player.addListener(playerListener);
    }

    /**
     * Read only when STATE_ENDED is reported, so a change takes effect at the next end.
     */
    public void setLooping(boolean looping) {
        loop = looping;
    }

    public void setPlaybackEndListener(PlaybackEndListener listener) {
        this.endListener = listener;
    }

    public void setVolume(float left, float right) {
        // ExoPlayer takes one volume, so the two channels are averaged: left 1.0 and right 0.5
        // give 0.75.
        player.setVolume((left + right)/2);
    }

    public void play() {
        playing = true;
        player.setPlayWhenReady(true);
    }

    public void stop() {
        pause();
        // Pausing and then seeking to 0 leaves the player prepared at the start, so a later play
        // begins the clip again.
        player.seekTo(0);
    }

    public interface PlaybackEndListener {
        void onPlaybackEnded(AssetPlayer player);
    }
}
