package com.vallania.sdk.video.exo;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's DefaultRenderersFactory (q): d enableDecoderFallback, c the extension
 * renderer mode (2 prefers extension, i.e. software, decoders). MediaPlayer picks its own
 * decoders, so the stand-in only keeps the settings.
 */
public final class q {
    public final Context a;
    public boolean d;
    public int c;

    public q(Context context) {
        this.a = context;
    }
}
