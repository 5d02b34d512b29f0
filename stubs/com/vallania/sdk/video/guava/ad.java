package com.vallania.sdk.video.guava;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's HttpDataSource.HttpDataSourceException (ad).
 */
public class ad extends IOException {
    public ad(String message) {
        super(message);
    }
}
