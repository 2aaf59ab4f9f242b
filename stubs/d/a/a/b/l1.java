// Stand-in for ExoPlayer's SimpleExoPlayer (obfuscated name l1): a small replacement that plays
// through android.media.MediaPlayer.
package d.a.a.b;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import d.a.a.b.y1.u;

public class l1 {
    /** ExoPlayer's C.TIME_UNSET, the duration while nothing is prepared. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** ExoPlayer's Player.STATE_ENDED. */
    private static final int STATE_ENDED = 4;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    // A set, since ExoPlayer adds a listener only once however often it is added.
    private final CopyOnWriteArraySet<b1.a> listeners = new CopyOnWriteArraySet<>();
    private boolean playWhenReady;
    private boolean prepared;
    private boolean ended;
    private int loopsLeft;
    private float volume = 1f;

    private l1() {
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        // Handling the error keeps MediaPlayer from reporting a completion after it.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(new IOException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
    }

    private void onCompletion() {
        if (loopsLeft > 0) {
            loopsLeft--;
            mediaPlayer.start();
            return;
        }
        // As in ExoPlayer, playWhenReady stays set in the ended state; only a seek plays again.
        ended = true;
        for (b1.a listener : listeners) {
            listener.f(playWhenReady, STATE_ENDED);
        }
    }

    private void onError(Exception cause) {
        prepared = false;
        i0 error = new i0(cause);
        for (b1.a listener : listeners) {
            listener.n(error);
        }
    }

    /**
     * prepare(MediaSource): opens the asset and, if play was already asked for, starts it.
     */
    public void d0(u source) {
        prepared = false;
        ended = false;
        mediaPlayer.reset();
        try (AssetFileDescriptor afd = source.source.context.getAssets().openFd(source.source.assetPath())) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setLooping(source.loopCount == Integer.MAX_VALUE);
            mediaPlayer.prepare();
        } catch (IOException e) {
            onError(e);
            return;
        }
        prepared = true;
        loopsLeft = source.loopCount - 1;
        if (playWhenReady) {
            mediaPlayer.start();
        }
    }

    /**
     * setPlayWhenReady.
     */
    public void l0(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared || ended) {
            return;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * seekTo; leaves the ended state, so a player that should play starts again.
     */
    public void l(long positionMs) {
        if (!prepared) {
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (ended) {
            ended = false;
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    /**
     * isPlaying.
     */
    public boolean W() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * getDuration, in ms.
     */
    public long k() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * setVolume.
     */
    public void n0(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * stop: back to idle until the next prepare.
     */
    public void m() {
        if (prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
    }

    /**
     * addListener.
     */
    public void S(b1.a listener) {
        listeners.add(listener);
    }

    /**
     * removeListener.
     */
    public void g0(b1.a listener) {
        listeners.remove(listener);
    }

    /**
     * release.
     */
    public void f0() {
        prepared = false;
        mediaPlayer.release();
    }

    /**
     * SimpleExoPlayer.Builder.
     */
    public static class b_2 {
        public b_2(Context context, h0 renderersFactory) {
        }

        /**
         * build.
         */
        public l1 u() {
            return new l1();
        }
    }
}
