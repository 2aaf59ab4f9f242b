// Stand-in for ExoPlayer's TrackSelectionArray (obfuscated name a2.k): named only by listener
// signatures.
package d.a.a.b.a2;

public class k {
}
