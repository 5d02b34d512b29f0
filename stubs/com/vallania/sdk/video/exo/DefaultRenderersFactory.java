package com.vallania.sdk.video.exo;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's DefaultRenderersFactory with enableDecoderFallback and the extension
 * renderer mode (2 prefers extension, i.e. software, decoders). MediaPlayer picks its own
 * decoders, so the stand-in only keeps the settings.
 */
public final class DefaultRenderersFactory {
    public final Context context;
    public boolean enableDecoderFallback;
    public int extensionRendererMode;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
