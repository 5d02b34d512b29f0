package com.vallania.sdk.base.common.exception;

/** An SDK operation that could not be done (e.g. no app can open a URL); unchecked. */
public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }
}
