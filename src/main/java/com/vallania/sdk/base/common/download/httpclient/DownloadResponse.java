/*
 * Wraps an OkHttp body stream together with its Response, so callers read it as a plain
 * InputStream and release both with one close.
 */
package com.vallania.sdk.base.common.download.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body stream of a download answer; closing it closes the answer.
 */
public final class DownloadResponse extends InputStream {
    public final InputStream stream;
    public final okhttp3.Response response;

    public DownloadResponse(InputStream stream, okhttp3.Response response) {
        this.stream = stream;
        this.response = response;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } finally {
            response.close();
        }
    }
}
