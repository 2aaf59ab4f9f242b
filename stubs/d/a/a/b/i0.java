// Stand-in for ExoPlayer's ExoPlaybackException (obfuscated name i0): the error l1 reports to its
// listeners when an asset cannot be opened or prepared.
package d.a.a.b;

public class i0 extends Exception {
    public i0(Throwable cause) {
        super(cause);
    }
}
