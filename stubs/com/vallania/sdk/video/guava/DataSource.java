package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DataSource, here only for its Factory.
 */
public interface DataSource {
    /**
     * Stand-in for DataSource.Factory. MediaPlayer reads the file itself.
     */
    interface Factory {
    }
}
