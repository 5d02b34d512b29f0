package com.vallania.sdk.base.common;

import java.io.IOException;

/** A redirect step answered with a status that is neither 2xx nor 3xx. */
public class HttpRedirectException extends IOException {
    public final int statusCode;

    public HttpRedirectException(int statusCode) {
        super("http status " + statusCode);
        this.statusCode = statusCode;
    }
}
