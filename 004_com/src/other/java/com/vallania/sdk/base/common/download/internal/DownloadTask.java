/*
 * Runs one download of a DownloadRequest into a cache file and, when the server answers 206
 * Partial Content, keeps a JSON model in a "-header" file so that a later run can resume.
 * download() drives the flow: it reloads any saved model, sends the request, may restart from zero
 * through checkFreshStart, opens the file at the saved offset and copies the body in 4096-byte
 * chunks. The response code, ETag, resume flag, length and streams live in fields shared by the
 * helpers, so checkFreshStart and updateResumeSupported must run after the first response is read.
 * updateProgress throttles saveProgress, which persists the model and notifies listeners, and
 * closeStreams saves once more in the finally block and releases everything.
 */
package com.vallania.sdk.base.common.download.internal;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.download.DownloadInfo;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.download.httpclient.DefaultDownloadClient;
import com.vallania.sdk.base.common.download.httpclient.DownloadClient;
import com.vallania.sdk.base.common.download.httpclient.DownloadInputStream;
import com.vallania.sdk.base.common.download.internal.stream.FileDownloadOutputStream;
import com.vallania.sdk.base.common.download.model.DownloadError;
import com.vallania.sdk.base.common.download.model.DownloadModel;
import com.vallania.sdk.base.common.download.model.DownloadResult;
import com.vallania.sdk.base.common.download.model.DownloadStatus;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.download.utils.DownloadEnvironment;
import com.vallania.sdk.base.common.download.utils.DownloadModelSerializer;
import com.vallania.sdk.base.common.download.utils.DownloadUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.FileUtils;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;

/**
 * FileDownloadTask
 */
public final class DownloadTask {
    /**
     * The request is read and also changed: downloadedBytes and totalBytes are overwritten from
     * the saved model, reset on a fresh start and advanced by the copy loop.
     */
    public final DownloadRequest request;

    public FileDownloadOutputStream outputStream;
    public DownloadInputStream inputStream;
    public DownloadClient httpClient;

    public boolean resumeSupported;
    public long contentLength;
    /**
     * Stays 0 until a response code is read; the exception handler uses 0 to tell that no response
     * was received.
     */
    public int responseCode;
    public String eTag;

    /**
     * Millisecond time of the last throttled save; because it starts at 0, the first
     * updateProgress call always saves.
     */
    public long lastUpdateTime;

    public DownloadTask(DownloadRequest request) {
        this.request = request;
    }

    /**
     * Appended as an empty message segment before the server's response message in the server
     * error built by download().
     */
    public static String emptyString() {
        return "";
    }

    /**
     * Status is polled before each slow step and after every chunk. Status 4 ends the run with
     * cancelled set and status 2 ends it with paused set, so a status change made while the task
     * runs takes effect at the next check.
     */
    public final DownloadResult download() {
        DownloadResult callback = new DownloadResult();

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: start download, url = " + request.url + "   status = " + DownloadStatus.toName(request.getStatus()));

        if (request.getStatus() == 4) {
            callback.cancelled = true;
            return callback;
        }
        if (request.getStatus() == 2) {
            callback.paused = true;
            return callback;
        }
        
        File contentFile;
        DownloadModel model;
        model = null;

        try {

            contentFile = FileCache.getCacheFile(request.cacheKey);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: content cache file, file = " + contentFile + "  exist = " + FileUtils.exists(contentFile));

            model = DownloadModelSerializer.read(request.cacheKey);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: model from local file = " + model);
            // overwrite request from local file
            if (model != null) {
                // A saved model counts only while the content file still exists; otherwise the
                // model, the header and any leftovers are wiped and the byte counts are reset, so
                // the download starts from zero.
                if (contentFile.exists()) {
                    request.totalBytes = model.contentLength;
                    request.downloadedBytes = model.downloadedLength;
                } else {
                    deleteCacheFiles();
                    request.downloadedBytes = 0;
                    request.totalBytes = 0;
                    model = null;
                }
            }

            
            httpClient = new DefaultDownloadClient();
            ((DefaultDownloadClient) httpClient).init(request);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: first request download url, status = " + DownloadStatus.toName(request.getStatus()));

            if (request.getStatus() == 4) {
                callback.cancelled = true;
                return callback;
            }
            if (request.getStatus() == 2) {
                callback.paused = true;
                return callback;
            }

            // execute may hand back a different client, so httpClient is reassigned before the
            // code and ETag are read from it.
            httpClient = DownloadUtils.execute(httpClient, request);
            responseCode = ((DefaultDownloadClient) httpClient).getResponseCode();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: request download url, responseCode = " + responseCode);
            eTag = ((DefaultDownloadClient) httpClient).getETag();
            // checkFreshStart may resend the request and replace httpClient and responseCode; when
            // it does, the saved model no longer matches, so it is dropped and a new one is built
            // below if resuming.
            boolean finish = checkFreshStart(model);
            if (finish) {
                model = null;
            }
            // Any code outside 200–299, such as a 416 that persists after the fresh start, ends
            // the run with a server error that carries the response message and code.
            if (!isSuccessful()) {
                DownloadError error = new DownloadError("server_error");
                error.markServerError();
                error.appendMessage(emptyString());
                error.appendMessage(((DefaultDownloadClient) httpClient).getResponseMessage());
                error.setResponseCode(responseCode);
                callback.error = error;
                return callback;
            }

            updateResumeSupported();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: isResumeSupported = " + resumeSupported);
            contentLength = request.getContentLength();
            // Without a 206 the body is the whole file, so any partial file is deleted and writing
            // starts at offset 0.
            if (!resumeSupported) {
                deleteCacheFiles();
                request.downloadedBytes = 0;
            }
            // When the request carries no length (0), the response length is used and stored as
            // totalBytes for the percentage math.
            if (contentLength == 0) {
                contentLength = ((DefaultDownloadClient) httpClient).getContentLength();
                request.totalBytes = contentLength;
            }
            // Only resumable downloads get a model; without one, saveProgress writes no header
            // file.
            if (resumeSupported && model == null) {
                model = createAndInsertNewModel(httpClient);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: new model = " + model);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: before open stream, status = " + DownloadStatus.toName(request.getStatus()));
            if (request.getStatus() == 4) {
                callback.cancelled = true;
                return callback;
            }
            if (request.getStatus() == 2) {
                callback.paused = true;
                return callback;
            }

            inputStream = ((DefaultDownloadClient) httpClient).getInputStream();

            byte[] buffer = new byte[4096];
            int bytesRead;
            // A file that cannot be created marks the result failed; closeStreams still runs in
            // finally, but outputStream is still null, so no progress is saved.
            if (!FileUtils.createFile(contentFile)) {
                callback.markFailed();
                return callback;
            }
            outputStream = FileDownloadOutputStream.create(contentFile);
            // Resume example: with 51200 bytes already saved and a 206 response, writing starts at
            // offset 51200, so the new body is appended after the existing bytes.
            if (resumeSupported && request.downloadedBytes != 0) {
                outputStream.seek(request.downloadedBytes);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: before save data, status = " + DownloadStatus.toName(request.getStatus()));
            if (request.getStatus() == 4) {
                callback.cancelled = true;
                return callback;
            }
            if (request.getStatus() == 2) {
                callback.paused = true;
                return callback;
            }

            if (!DownloadEnvironment.isReady()) {
                DownloadEnvironment.prepare();
            }

            // Each chunk is written before it is counted, and saveProgress flushes before
            // recording, so the saved downloadedLength never exceeds what reached the file.
            while ((bytesRead = inputStream.read(buffer, 0, 4096)) != -1) {
                outputStream.write(buffer, bytesRead);
                request.downloadedBytes += bytesRead;
                updateProgress(outputStream, model);
                if (request.getStatus() == 4) {
                    callback.cancelled = true;
                    return callback;
                }
                if (request.getStatus() == 2) {
                    // On pause, progress is saved at once instead of waiting for the 100 ms
                    // throttle, so the next run resumes from the exact byte count.
                    saveProgress(outputStream, model);
                    callback.paused = true;
                    return callback;
                }
            }
            callback.markSuccess();
        } catch (IOException | IllegalAccessException e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: download exception, e = " + e);
            // A partial file from a non-resumable download that got a response is deleted because
            // it cannot be continued; resumable partial files are kept for the next run.
            if (!resumeSupported && responseCode != 0) {
                deleteCacheFiles();
            }
            DownloadError error = new DownloadError("io_or_illegal_access_error");
            error.markIoError();
            error.setException(e);
            callback.error = error;
        }
        finally {
            // Runs on every exit path, including the early returns, so the response, input stream
            // and file handles are released and the last progress is saved.
            closeStreams(outputStream, model);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "run: finally, model = " + model);
        }

        return callback;
    }

    // 删除下载的临时文件
    public final void deleteCacheFiles() {
        // Removes the content file, the "-header" model file and the in-memory model entry for the
        // cache key; failures are only logged, so callers carry on as if the files were gone.
        String url = request.cacheKey;
        try {
            File cacheFile = FileCache.getCacheFile(url);
            if (FileUtils.exists(cacheFile)) {
                final boolean result = cacheFile.delete();
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "delete content file when error : " + result);
            }
            File headerFile = FileCache.getFile(url, "-header");
            if (FileUtils.exists(headerFile)) {
                final boolean result = headerFile.delete();
                VallaniaLog.log("FileCache", VallaniaLog.AdLogEvent.CUSTOM, "delete header file when error : " + result);
            }
            FileCache.modelCache.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("    >> [FileCache]  deleteCacheFile Failed: ", e));
        }
    }

    /**
     * Codes 200 through 299 count as success, which includes 206.
     */
    public final boolean isSuccessful() {
        return responseCode >= HttpURLConnection.HTTP_OK &&
                responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Only 206 Partial Content enables resuming; any other successful code, such as 200, turns it
     * off and triggers the reset in download().
     */
    public final void updateResumeSupported() {
        resumeSupported = responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * A restart is needed when the server answers 416, or when both the saved and the new ETag are
     * known and differ; a missing ETag on either side never triggers it. On restart the files are
     * wiped, the counts are zeroed and the request is sent again, and the true result tells
     * download() to discard its model.
     */
    public final boolean checkFreshStart(DownloadModel model) {
        boolean isETagChanged = eTag != null && model != null &&
                model.eTag != null && !model.eTag.equals(eTag);
        // 416: requested range not satisfiable
        boolean rangeNotSatisfiable =
                responseCode == 416;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "checkIfFreshStartRequiredAndStart: isETagChanged = " + isETagChanged + "  rangeNotSatisfiable = " + rangeNotSatisfiable);
        if (rangeNotSatisfiable || isETagChanged) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "checkIfFreshStartRequiredAndStart: deleteTempFile and reset request");
            deleteCacheFiles();
            request.downloadedBytes = 0;
            request.totalBytes = 0;
            httpClient = new DefaultDownloadClient();
            ((DefaultDownloadClient) httpClient).init(request);
            httpClient = DownloadUtils.execute(httpClient, request);
            this.responseCode = ((DefaultDownloadClient) httpClient).response.code;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "checkIfFreshStartRequiredAndStart: new request, responseCode = " + responseCode);
            return true;
        }
        return false;
    }

    /**
     * Builds a model from the current response headers and from the task's length and offset;
     * createTime and lastRequestTime share one timestamp. Any exception is logged and the partly
     * filled model is still returned, and saveProgress persists it later.
     */
    public final DownloadModel createAndInsertNewModel(DownloadClient con) {
        long currentTime = System.currentTimeMillis();
        DownloadModel model = new DownloadModel();
        try {
            // 初始化
            model.key = request.cacheKey;
            model.eTag = eTag;
            // MD5
            model.md5 = ((DefaultDownloadClient) con).response.header("Content-MD5");
            model.downloadedLength = request.downloadedBytes;
            model.contentLength = contentLength;
            // time
            model.createTime = currentTime;
            String cache_control = ((DefaultDownloadClient) con).response.header("Cache-Control");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "createAndInsertNewModel: cacheControl = " + cache_control);
            model.cacheDuration = DownloadUtils.parseCacheControl(cache_control);
            model.lastRequestTime = currentTime;
            model.contentType = ((DefaultDownloadClient) con).response.header("Content-Type");
            String location = ((DefaultDownloadClient) con).response.header("Location");
            // Location is copied only when it is non-empty, so an absent header leaves the model's
            // own value in place.
            if (!TextUtils.isEmpty(location)) {
                model.location = location;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "createAndInsertNewModel: location = " + location);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("createAndInsertNewModel: Exception = ", e));
        }
        return model;
    }

    /**
     * Saves only when more than 100 ms have passed since the last save. Example: 51200 of 204800
     * total bytes gives 51200*100/204800 = 25 percent, which is only logged.
     */
    public final void updateProgress(FileDownloadOutputStream outputStream,
                                DownloadModel model) {
        long bytesCopied = request.downloadedBytes;
        long currentTime = System.currentTimeMillis();
        long timeElapsed = currentTime - lastUpdateTime;
        if (timeElapsed > 100) {
            saveProgress(outputStream, model);
            int percent = (int) ((bytesCopied * 100.f) / request.totalBytes);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "download progress: percent = " + percent);
            lastUpdateTime = currentTime;
        }
    }

    /**
     * Flushes and syncs the content file first so that the header never records more bytes than
     * are on disk. The header is rewritten (delete, create, write the model as UTF-8 JSON) and the
     * model cached only when the sync succeeded and the download is resumable. Listeners under the
     * request's DownloadInfo key then get a percentage based on contentLength, unless the request
     * is canceled.
     */
    public final void saveProgress(FileDownloadOutputStream outputStream,
                              DownloadModel model) {
        boolean rangeSupport;
        boolean synced = true;
        try {
            outputStream.out.flush();
            outputStream.fd.sync();
        } catch (IOException ignore) {
            // the header file is only rewritten after a successful sync
            synced = false;
        }

        rangeSupport = resumeSupported;
        if (synced && rangeSupport) {
            // 每次都要更新调用下载的长度
            model.downloadedLength = request.downloadedBytes;
            FileOutputStream fos_header = null;
            try {
                long time = System.currentTimeMillis();
                // 文件头判断有没有存在
                File headerFile = FileCache.getFile(request.cacheKey, "-header");
                if (FileUtils.exists(headerFile)) {
                    headerFile.delete();
                }
                if (FileUtils.createFile(headerFile)) {
                    // 写入
                    byte[] modelByte = DownloadModelSerializer.toJson(model).toString().getBytes(Charset.forName("UTF-8"));
                    fos_header = new FileOutputStream(headerFile);
                    fos_header.write(modelByte);
                    try {
                        fos_header.close();
                    } catch (Exception ignore) {
                    }
                    FileCache.putModel(model.key, model);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "updateDownloadModelToFile: model = " + model);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "updateDownloadModelToFile: save cost = " + (System.currentTimeMillis() - time));
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdFlowFileManager] DownloadTask  Failed: ", e));
            }
            finally {
                if (fos_header != null) {
                    try {
                        fos_header.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // After cancellation no progress callback is sent, although the file data and the header
        // above have already been saved.
        if (request.status == DownloadRequest.STATE_CANCELED) {
            return;
        }
        long doneSize = request.downloadedBytes;
        long allSize = contentLength;
        final DownloadInfo adKey = request.downloadInfo;
        if (adKey != null) {
            // Example: 102400 of 204800 bytes gives schedule 50; the float arithmetic keeps
            // doneSize*100 from overflowing a long.
            int schedule = (int) ((doneSize * 100.f) / (allSize));
            String key = adKey.key;
            try {
                // Iteration holds the lock on listenerMap, so it runs one at a time with any other
                // code that synchronizes on that map.
                synchronized (FileDownloadManager.listenerMap) {
                    List<FileDownloadManager.FileDownloadListener> adlist = (List<FileDownloadManager.FileDownloadListener>) FileDownloadManager.listenerMap.get(key);
                    if (adlist != null && !adlist.isEmpty()) {
                        for (FileDownloadManager.FileDownloadListener listener : adlist) {
                            if (listener != null) {
                                listener.onProgress(schedule);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [FileDownloadManager]  callbackPendingTaskProgressUpdate Failed: ", e));
            }
        }
    }

    /**
     * Closes the response, then the input stream, then saves progress one last time and closes
     * both file handles. Each step catches its own failure, so one failed close does not skip the
     * rest. The save also runs after success, so a resumable download's header records the final
     * byte count.
     */
    public final void closeStreams(FileDownloadOutputStream outputStream,
                              DownloadModel model) {
        if (httpClient != null) {
            try {
                Response response = ((DefaultDownloadClient) httpClient).response;
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdFlowFileManager] httpClient close  Failed: ", e));
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] inputStream close  Failed: " + e);
            }
        }

        try {
            if (outputStream != null) {
                // saveProgress must run before the closes below because it flushes and syncs the
                // still-open descriptor.
                saveProgress(outputStream, model);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] outputStream sync Failed: " + e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.out.close();
                } catch (IOException e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] outputStream close Failed: " + e);
                }
                try {
                    outputStream.randomAccessFile.close();
                } catch (IOException e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowFileManager] outputStream close Failed: " + e);
                }
            }
        }
    }

}
