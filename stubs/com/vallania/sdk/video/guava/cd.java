package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's HttpDataSource.InvalidResponseCodeException (cd): {@code d} is the
 * HTTP status code.
 */
public class cd extends ad {
    public final int d;

    public cd(int responseCode) {
        super("Response code: " + responseCode);
        this.d = responseCode;
    }
}
