// Stand-in for ExoPlayer's Player (obfuscated name b1), reduced to its listener interface.
package d.a.a.b;

import d.a.a.b.a2.k;
import d.a.a.b.y1.o0;

public interface b1 {
    /**
     * Player.EventListener. l1 calls f(playWhenReady, 4) when playback ends and n(error) when a
     * source fails; the other callbacks are never called by l1.
     */
    interface a {
        default void s() {}
        default void q(boolean enabled) {}
        default void P(boolean isLoading) {}
        default void F(boolean playWhenReady, int state) {}
        default void V(boolean isLoading) {}
        default void h(int shuffleMode) {}
        default void n(i0 error) {}
        default void g(boolean enabled) {}
        default void E(int state) {}
        default void f(boolean playWhenReady, int state) {}
        default void e(int repeatMode) {}
        default void d(z0 playbackParameters) {}
        default void J(o0 trackGroups, k trackSelections) {}
        default void z(n1 timeline, int reason) {}
        default void t(q0 mediaItem, int reason) {}
        default void m(n1 timeline, Object manifest, int reason) {}
    }
}
