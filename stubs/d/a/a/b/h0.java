// Stand-in for ExoPlayer's DefaultRenderersFactory (obfuscated name h0): MediaPlayer renders by
// itself, so there is nothing to configure.
package d.a.a.b;

import android.content.Context;

public class h0 {
    public h0(Context context) {
    }
}
