package CustomComponents;

import android.content.Context;

import com.google.android.exoplayer2.source.LoopingMediaSource;

public class IndexedAssetPlayer extends AssetPlayer {
    public IndexedAssetPlayer(Context context) {
        super(context);
    }

    // Wraps the source with a loop count of 1
    @Override
    protected void createLoopingSource() {
        loopingSource = new LoopingMediaSource(mediaSource, 1);
    }

}
