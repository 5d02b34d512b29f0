package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.DefaultLoadControl;

/**
 * Stand-in for the Supplier that hands a LoadControl to ExoPlayer.Builder. MediaPlayer does
 * its own buffering, so the load control is only kept.
 */
public final class LoadControlSupplier {
    public final DefaultLoadControl loadControl;

    public LoadControlSupplier(DefaultLoadControl loadControl) {
        this.loadControl = loadControl;
    }
}
