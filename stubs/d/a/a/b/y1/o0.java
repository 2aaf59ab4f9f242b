// Stand-in for ExoPlayer's TrackGroupArray (obfuscated name y1.o0): named only by listener
// signatures.
package d.a.a.b.y1;

public class o0 {
}
