/*
 * Carries one HTTP answer from a stack to BasicNetwork: the status, the headers, and the body
 * either as a stream or as bytes already read.
 */
package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.HttpHeader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * What an HTTP stack got back: status, headers and the body.
 */
public final class HttpResponse {
    public final int statusCode;
    public final List<HttpHeader> headers;
    public final int contentLength;
    public final InputStream content;
    public final byte[] contentBytes;

    public HttpResponse(int statusCode, List<HttpHeader> headers) {
        // No body: the length is -1 and there is no stream.
        this(statusCode, headers, -1, null);
    }

    public HttpResponse(int statusCode, List<HttpHeader> headers, int contentLength, InputStream content) {
        this.statusCode = statusCode;
        // A null list becomes an empty one, so BasicNetwork can iterate the headers without a null
        // check.
        this.headers = headers == null ? Collections.<HttpHeader>emptyList() : headers;
        this.contentLength = contentLength;
        this.content = content;
        // Without bytes, BasicNetwork has to read the stream itself.
        this.contentBytes = null;
    }

    public HttpResponse(int statusCode, List<HttpHeader> headers, byte[] contentBytes) {
        this.statusCode = statusCode;
        this.headers = headers == null ? Collections.<HttpHeader>emptyList() : headers;
        // The length comes from the array, and the stream wraps that same array; null bytes give
        // -1 and no stream.
        this.contentLength = contentBytes == null ? -1 : contentBytes.length;
        this.content = contentBytes == null ? null : new ByteArrayInputStream(contentBytes);
        this.contentBytes = contentBytes;
    }
}
