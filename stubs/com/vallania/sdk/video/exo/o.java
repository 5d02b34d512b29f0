package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.o6;

/**
 * Stand-in for the Supplier (o) that hands a LoadControl to ExoPlayer.Builder. MediaPlayer does
 * its own buffering, so the load control is only kept.
 */
public final class o {
    public final o6 a;

    public o(o6 loadControl) {
        this.a = loadControl;
    }
}
