package CustomComponents;

import android.content.Context;

import d.a.a.b.y1.u;

public class IndexedAssetPlayer extends AssetPlayer {
    public IndexedAssetPlayer(Context context) {
        super(context);
    }

    // Wraps the source with a loop count of 1
    @Override
    protected void createLoopingSource() {
        loopingSource = new u(mediaSource, 1);
    }

}
