// Stand-in for ExoPlayer's DefaultDataSourceFactory (obfuscated name t): carries the context whose
// AssetManager opens the asset for the player.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class t {
    public final Context context;

    public t(Context context, String userAgent) {
        this.context = context;
    }
}
