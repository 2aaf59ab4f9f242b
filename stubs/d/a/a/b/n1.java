// Stand-in for ExoPlayer's Timeline (obfuscated name n1): named only by listener signatures.
package d.a.a.b;

public class n1 {
}
