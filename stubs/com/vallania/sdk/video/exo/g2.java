package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.lm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer's PlaylistTimeline (g2): the concatenated timeline of the playlist's
 * media source holders. h is the window count; a(shuffleModeEnabled) the first window index,
 * -1 when empty.
 */
public final class g2 extends s2 {
    public final int h;
    private final List<Object> uids = new ArrayList<>();

    public g2(List<z> holders, lm shuffleOrder) {
        for (z holder : holders) {
            uids.add(holder.a);
        }
        this.h = uids.size();
    }

    public int a(boolean shuffleModeEnabled) {
        return h == 0 ? -1 : 0;
    }

    @Override
    public int windowCount() {
        return h;
    }

    @Override
    public Object uid(int windowIndex) {
        return uids.get(windowIndex);
    }
}
