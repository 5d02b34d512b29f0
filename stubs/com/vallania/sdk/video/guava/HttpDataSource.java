package com.vallania.sdk.video.guava;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's HttpDataSource, here only for its exceptions.
 */
public interface HttpDataSource {
    /**
     * Stand-in for HttpDataSource.HttpDataSourceException.
     */
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }
    }

    /**
     * Stand-in for HttpDataSource.InvalidResponseCodeException: {@code responseCode} is the HTTP
     * status code.
     */
    class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
