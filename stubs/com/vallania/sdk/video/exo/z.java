package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayerImpl's MediaSourceHolderSnapshot (z): a holder's uid (a) and timeline (b).
 */
public final class z {
    public final Object a;
    public final s2 b;

    public z(Object uid, s2 timeline) {
        this.a = uid;
        this.b = timeline;
    }
}
