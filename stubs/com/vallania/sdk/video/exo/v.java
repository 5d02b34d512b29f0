package com.vallania.sdk.video.exo;

import android.content.Context;

/**
 * Stand-in for ExoPlayer.Builder (v): the context (a), the renderers factory (c), the load
 * control supplier set by b(o), and r, set once the builder has built its player.
 */
public final class v {
    public final Context a;
    public final q c;
    public o d;
    public boolean r;

    public v(Context context, q renderersFactory) {
        this.a = context;
        this.c = renderersFactory;
    }

    /** setLoadControl */
    public v b(o loadControlSupplier) {
        if (r) {
            throw new IllegalStateException();
        }
        this.d = loadControlSupplier;
        return this;
    }
}
