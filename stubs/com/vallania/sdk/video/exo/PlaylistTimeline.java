package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.ShuffleOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer's PlaylistTimeline: the concatenated timeline of the playlist's
 * media source holders. getFirstWindowIndex is -1 when empty.
 */
public final class PlaylistTimeline extends Timeline {
    public final int windowCount;
    private final List<Object> uids = new ArrayList<>();

    public PlaylistTimeline(List<ExoPlayerImpl.MediaSourceHolderSnapshot> holders, ShuffleOrder.DefaultShuffleOrder shuffleOrder) {
        for (ExoPlayerImpl.MediaSourceHolderSnapshot holder : holders) {
            uids.add(holder.uid);
        }
        this.windowCount = uids.size();
    }

    /**
     * The shuffle flag is ignored here, unlike ExoPlayer, which starts at the shuffle order's
     * first index when shuffling.
     */
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        return windowCount == 0 ? -1 : 0;
    }

    @Override
    public int getWindowCount() {
        return windowCount;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        return uids.get(periodIndex);
    }
}
