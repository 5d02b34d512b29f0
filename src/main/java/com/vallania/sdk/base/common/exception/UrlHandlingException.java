package com.vallania.sdk.base.common.exception;

/** A URL action could not handle the URL it was given. */
public class UrlHandlingException extends SdkException {
    public UrlHandlingException(String message) {
        super(message);
    }
}
