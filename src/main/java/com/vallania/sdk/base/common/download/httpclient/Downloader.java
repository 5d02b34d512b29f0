package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.base.common.download.request.DownloadRequest;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Performs the HTTP request of one download step and exposes its answer.
 */
public interface Downloader extends Cloneable {
    void execute(DownloadRequest step) throws IOException;

    int getResponseCode();

    DownloadResponse getInputStream() throws IOException;

    long getContentLength();

    String getETag();

    TreeMap getHeaders();

    Object clone();
}
