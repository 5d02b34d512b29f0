package com.vallania.sdk.base.network;

/**
 * The {@link AdLoadError} of a request whose parsing failed, by the name older requests use; its
 * reason is UNSPECIFIED.
 */
public class AdError extends AdLoadError {
    public AdError(Throwable cause) {
        super(cause, UNSPECIFIED);
    }
}
