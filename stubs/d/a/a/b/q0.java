// Stand-in for ExoPlayer's MediaItem (obfuscated name q0): named only by listener signatures.
package d.a.a.b;

public class q0 {
}
