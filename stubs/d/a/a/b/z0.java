// Stand-in for ExoPlayer's PlaybackParameters (obfuscated name z0): named only by listener
// signatures.
package d.a.a.b;

public class z0 {
}
