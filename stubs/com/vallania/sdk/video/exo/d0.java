package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.lm;

import java.util.List;

/**
 * Stand-in for ExoPlayerImplInternal's MediaSourceListUpdateMessage (d0): the new playlist's
 * holders (p1), shuffle order, window index and start position in microseconds.
 */
public final class d0 {
    public final List<?> a;
    public final lm b;
    public final int c;
    public final long d;

    public d0(List<?> holders, lm shuffleOrder, int windowIndex, long positionUs) {
        this.a = holders;
        this.b = shuffleOrder;
        this.c = windowIndex;
        this.d = positionUs;
    }
}
