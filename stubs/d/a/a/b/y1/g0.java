// Stand-in for ExoPlayer's ProgressiveMediaSource (obfuscated name y1.g0): an asset Uri
// (file:///android_asset/<path>) and the context to open it with.
package d.a.a.b.y1;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.t;

public class g0 {
    public final Context context;
    public final Uri uri;

    g0(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The assets path inside the Uri, e.g. "x.m4a" for file:///android_asset/x.m4a.
     */
    public String assetPath() {
        return uri.getPath().substring("/android_asset/".length());
    }

    /**
     * ProgressiveMediaSource.Factory.
     */
    public static class b_2 {
        private final t dataSourceFactory;

        public b_2(t dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public g0 a(Uri uri) {
            return new g0(dataSourceFactory.context, uri);
        }
    }
}
