package CustomComponents;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.t;

import d.a.a.b.a1;
import d.a.a.b.a2.k;
import d.a.a.b.b1;
import d.a.a.b.h0;
import d.a.a.b.i0;
import d.a.a.b.l1;
import d.a.a.b.n1;
import d.a.a.b.q0;
import d.a.a.b.y1.g0;
import d.a.a.b.y1.o0;
import d.a.a.b.y1.u;
import d.a.a.b.z0;

public class AssetPlayer {
    private boolean loop;
    private boolean playing;
    private l1 player;
    protected g0 mediaSource;
    protected u loopingSource;
    private PlaybackEndListener endListener;

    public AssetPlayer(Context context) {
        h0 renderersFactory = new h0(context);
        player = new l1.b_2(context,
            renderersFactory).u();
        // New players start with looping off until setLooping(true) is called.
        setLooping(false);
    }
    private b1.a playerListener = new b1.a() {
        @Override
        public void s() {
            a1.m(this);
        }

        @Override
        public void q(boolean enabled) {
            a1.b(this, enabled);
        }

        @Override
        public void P(boolean isLoading) {
            a1.a(this, isLoading);
        }

        @Override
        public void F(boolean playWhenReady, int state) {
            a1.f(this, playWhenReady, state);
        }

        @Override
        public void V(boolean isLoading) {
            a1.c(this, isLoading);
        }

        @Override
        public void h(int shuffleMode) {
            a1.l(this, shuffleMode);
        }

        @Override
        public void n(i0 error) {

        }

        @Override
        public void g(boolean enabled) {

        }

        @Override
        public void E(int state) {
            a1.h(this, state);
        }

        @Override
        public void f(boolean playWhenReady, int state) {
           // 4 is the ended state
           if(state == 4){
              // When looping is on, the end listener is still called after the position is reset.
              if(loop){
                  player.l(0);
              }
               // The listener may be null until setPlaybackEndListener is called, so it is checked
               // on every end.
               if(endListener!=null)
                   endListener.onPlaybackEnded(AssetPlayer.this);
           }
        }
        @Override
        public void e(int repeatMode) {
            a1.i(this, repeatMode);
        }

        @Override
        public void d(z0 playbackParameters) {

        }

        @Override
        public void J(o0 trackGroups, k trackSelections) {

        }

        @Override
        public void z(n1 timeline, int reason) {
            a1.n(this, timeline, reason);
        }

        @Override
        public void t(q0 mediaItem, int reason) {
            a1.e(this, mediaItem, reason);
        }

        @Override
        public void m(n1 timeline, Object manifest, int reason) {
            a1.o(this, timeline, manifest, reason);
        }
    };

    public long getDuration() {
        return player.k();
    }

    /**
     * In ms; 0 before a source is set.
     */
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player.W();
    }

    /**
     * Plays the source once; setLooping decides whether it starts again at its end.
     */
    protected void createLoopingSource() {
        loopingSource = new u(mediaSource, 1);
    }

    public void pause() {
        playing = false;
        player.l0(false);
    }

    /**
     * Needs loadAsset first, or loopingSource is still null.
     */
    public void setSource() {
        player.d0(loopingSource);
    }

    public void release(){
        player.m();
        player.g0(playerListener);
        player.f0();
    }

    public void onReset() {
    }

    public void loadAsset(Context context, String path) {
        Uri assetFilePath =
            Uri.parse("file:///android_asset/" + path);
        mediaSource = new g0.b_2(new t(context,"user-agent")).a(assetFilePath);
        // The subclass hook runs only after mediaSource is assigned, since it wraps that source.
        createLoopingSource();
        player.S(playerListener);
    }

    /**
     * Read only when state 4 is reported, so a change takes effect at the next end.
     */
    public void setLooping(boolean looping) {
        loop = looping;
    }

    public void setPlaybackEndListener(PlaybackEndListener listener) {
        this.endListener = listener;
    }

    /**
     * A single volume is used, so the two channels are averaged: 0.2 and 0.6 give 0.4.
     */
    public void setVolume(float left, float right) {
        player.n0((left + right)/2);
    }

    public void play() {
        playing = true;
        player.l0(true);
    }

    /**
     * pause() runs first so the playing flag is cleared before the reset to 0.
     */
    public void stop() {
        pause();
        player.l(0);
    }

    public interface PlaybackEndListener {
        void onPlaybackEnded(AssetPlayer player);
    }
}
