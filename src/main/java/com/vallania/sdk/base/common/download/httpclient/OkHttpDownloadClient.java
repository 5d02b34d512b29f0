package com.vallania.sdk.base.common.download.httpclient;

import com.vallania.sdk.base.common.download.request.DownloadRequest;

import java.io.IOException;

/** The {@link HttpDownloader} as the redirect helper uses it. */
public class OkHttpDownloadClient extends HttpDownloader implements HttpClient {
    public void connect(DownloadRequest request) throws IOException { execute(request); }
}
