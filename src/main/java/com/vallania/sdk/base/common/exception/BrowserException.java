package com.vallania.sdk.base.common.exception;

/** No browser could open the URL. */
public class BrowserException extends UrlHandlingException {
    public BrowserException(String message) {
        super(message);
    }
}
