// Stand-in for ExoPlayer's LoopingMediaSource (obfuscated name y1.u): a source and how many times
// l1 plays it.
package d.a.a.b.y1;

public class u {
    public final g0 source;
    /**
     * Integer.MAX_VALUE loops for ever, as in ExoPlayer.
     */
    public final int loopCount;

    public u(g0 source) {
        this(source, Integer.MAX_VALUE);
    }

    public u(g0 source, int loopCount) {
        this.source = source;
        this.loopCount = loopCount;
    }
}
