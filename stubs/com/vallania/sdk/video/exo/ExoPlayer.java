package com.vallania.sdk.video.exo;

import android.content.Context;

/**
 * Stand-in for ExoPlayer's ExoPlayer interface, implemented by the stand-in SimpleExoPlayer.
 */
public interface ExoPlayer extends Player {
    /**
     * Stand-in for ExoPlayer.Builder: the context, the renderers factory, the load control
     * supplier set by setLoadControl, and buildCalled, set once the builder has built its player.
     */
    final class Builder {
        public final Context context;
        public final DefaultRenderersFactory renderersFactory;
        public LoadControlSupplier loadControlSupplier;
        public boolean buildCalled;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLoadControl(LoadControlSupplier loadControlSupplier) {
            if (buildCalled) {
                throw new IllegalStateException();
            }
            this.loadControlSupplier = loadControlSupplier;
            return this;
        }
    }
}
