/*
 * Downloads one request synchronously and reports the outcome in a DownloadResult with success,
 * failed or cancelled set. A 2xx body is streamed into the cache file for the origin url, with
 * percent progress sent to the request callback. The header file is written through
 * DownloadModelReader and passed to FileCache only after the body has fully streamed.
 */
package com.vallania.sdk.base.common.download.internal;

import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.httpclient.DownloadResponse;
import com.vallania.sdk.base.common.download.httpclient.HttpDownloader;
import com.vallania.sdk.base.common.download.model.CacheHeaderModel;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.download.utils.DownloadModelReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads one request into the file cache: the body goes to the url's cache file, then the
 * header file beside it records the size and type, so the cache counts it as complete.
 */
public final class RequestWorker {
    public final DownloadRequest request;

    public RequestWorker(DownloadRequest request) {
        this.request = request;
    }

    public DownloadResult execute() {
        DownloadResult result = new DownloadResult();
        HttpDownloader downloader = new HttpDownloader();
        try {
            downloader.execute(request);
            int code = downloader.getResponseCode();
            // Any status outside 200 to 299 ends the run as a server error before any cache file
            // is opened or created.
            if (code < 200 || code > 299) {
                result.failed = true;
                result.error = DownloadError.server(code, "download failed, response code " + code);
                return result;
            }
            File contentFile = FileCache.getCacheFile(request.originUrl);
            File headerFile = FileCache.getCacheFileWithSuffix(request.originUrl, "-header");
            // Both files are keyed by originUrl rather than url, which followRedirects may
            // rewrite, so the entry stays under the url the caller enqueued.
            if (contentFile == null || headerFile == null) {
                result.failed = true;
                result.error = DownloadError.file("no cache file for " + request.originUrl);
                return result;
            }
            File parent = contentFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Stored on the request for getContentLength. A length of zero or less turns off
            // progress below and makes totalSize fall back to the bytes written.
            long total = downloader.getContentLength();
            request.contentLength = total;
            long written = 0;
            int lastProgress = -1;
            try (DownloadResponse in = downloader.getInputStream(); OutputStream out = new FileOutputStream(contentFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked once per chunk. Returning here closes both streams,
                    // leaves the partly written content file without a header, and sets neither
                    // failed nor error.
                    if (request.getState() == DownloadRequest.STATE_CANCELED) {
                        result.cancelled = true;
                        return result;
                    }
                    out.write(buffer, 0, count);
                    written += count;
                    if (total > 0 && request.requestCallback != null) {
                        // Example: 4096 of 10000 bytes gives 40. A report fires only when the
                        // whole percent changes and stays below 100, so onProgress(100) is never
                        // sent.
                        int progress = (int) (written * 100 / total);
                        if (progress != lastProgress && progress < 100) {
                            lastProgress = progress;
                            request.requestCallback.onProgress(progress);
                        }
                    }
                }
            }
            // The header is written only after the body stream has closed without an exception.
            CacheHeaderModel model = new CacheHeaderModel();
            model.url = request.originUrl;
            model.currentSize = written;
            model.totalSize = total > 0 ? total : written;
            // First Content-Type value, or null when the header is absent.
            model.mimeType = (String) firstHeader(downloader, "Content-Type");
            model.redirectUrl = request.url;
            DownloadModelReader.writeHeader(headerFile, model);
            FileCache.updateDownloadModel(request.originUrl, model);
            result.success = true;
        } catch (IOException e) {
            result.failed = true;
            result.error = DownloadError.connection(e);
        }
        return result;
    }

    /**
     * Looks the name up exactly as given and returns null when it has no entry or an empty list.
     */
    private static Object firstHeader(HttpDownloader downloader, String name) {
        java.util.List values = (java.util.List) downloader.getHeaders().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
