/*
 * Downloads a URL's file once, however many callers ask for it at the same time, and reports the
 * result to each of them. downloadFile first checks FileCache under a per-URL lock and answers at
 * once on a full, unexpired cache hit. Otherwise it queues the caller's listener in
 * pendingListeners and starts a DownloadRequest only if the URL is not already in downloadingUrls.
 * callbackPendingTaskFinished drains the queued listeners for a URL, so every caller waiting on it
 * gets the same file or error.
 */
package com.vallania.sdk.base.common.download;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.internal.DownloadRequestRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileDownloadManager {
    /**
     * One lock per URL, created lazily by getLock. removeLock drops the entry after a cache hit,
     * so a later call creates a fresh lock.
     */
    public static final ConcurrentHashMap<String, ReentrantLock> urlLocks = new ConcurrentHashMap<>();
    public static final ConcurrentLinkedQueue<String> downloadingUrls = new ConcurrentLinkedQueue<>();
    /**
     * A plain HashMap, so every read and write of it here happens inside synchronized
     * (pendingListeners).
     */
    public static final HashMap<String, List<FileDownloadListener>> pendingListeners = new HashMap<>(); // <url, 等待的FileDownloadListener回调列表>

    public interface FileDownloadListener {
        void onFinished(File file, String errorMessage);

        default void onProgress(int progress){}
    }
    /**
     * Hands the work to TaskExecutor wrapped in a FlowTimeoutTask and returns immediately.
     */
    public static void downloadFileAsync(String url, FileDownloadListener listener) {
        TaskExecutor.execute(new FlowTimeoutTask(url, listener));
    }

    public static void downloadFile(String url, FileDownloadListener listener) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile start download url " + url);
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFinished(null, "url is empty");
            }
            return;
        }

        // The URL is non-empty here, so getLock returns a lock unless its own code throws. The
        // lock only covers the cache check. removeLock may drop the map entry while the lock is
        // held, and the finally still unlocks through this local reference.
        Lock lock = getLock(url);
        try {
            lock.lock();

            //普通缓存
            if (FileCache.existCache(100, url)) {
                File cacheFile = FileCache.getCacheFile(url);
                if (cacheFile != null && cacheFile.exists()) {
                    if (null != listener) {
                        listener.onProgress(100);
                    }
                }
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile, has cache and cache is valid, url = " + url);
                if (listener != null) {
                    listener.onFinished(cacheFile,null);
                }
                removeLock(url);
                return;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  downloadFile Failed: " + e);
        } finally {
            lock.unlock();
        }

        // Registered before the start decision so that callbackPendingTaskFinished for this URL
        // includes this listener. A null listener is skipped, but the download still starts.
        addToPendingTask(url, listener);

        try{
            // 防止同一个url下载两次，需要增加下载判断
            boolean startDownload;
            // Check and add happen as one step under the queue's monitor; otherwise two threads
            // could both see the URL absent and start two downloads.
            synchronized (downloadingUrls) {
                startDownload = !downloadingUrls.contains(url);
                if (startDownload) {
                    downloadingUrls.add(url);
                }
            }
            if(startDownload){
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile start downloading " + url);
                // Reuses a request already registered for this URL in DownloadRequestRegistry,
                // replacing its completion with a new DownloadCompletion for this URL.
                DownloadRequest downloadCreative =
                        (DownloadRequest) DownloadRequestRegistry.instance.requests.get(url);
                if(downloadCreative == null) {
                    downloadCreative =
                            new DownloadRequest(url);
                }
                downloadCreative.completion = new DownloadCompletion(url);
                downloadCreative.execute(new CompletionCallback(url));
            }else{
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile, but the url is downloading, " + url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  download Failed: " + e);
        }
    }


    public static void addToPendingTask(String url, FileDownloadListener listener) {
        if (listener == null) {
            return;
        }

        try {
            synchronized (pendingListeners) {
                List<FileDownloadListener> list = pendingListeners.get(url);
                if (list == null) {
                    list = new ArrayList<>();
                    pendingListeners.put(url, list);
                }
                list.add(listener);
                VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "downloadFile addToPendingTask FileDownloadListener.size()  = " + list.size());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  addToPendingTask Failed: " + e);
        }

    }

    /**
     * Calls the listeners in registration order, sending onProgress(100) first only when the file
     * exists, then removes the URL's list so a later download starts with no stale listeners.
     * Listeners run while the pendingListeners monitor is held, so a slow listener blocks
     * addToPendingTask for every URL.
     */
    public static void callbackPendingTaskFinished(String url, File file, String errorMessage) {
        try {
            synchronized (pendingListeners) {
                List<FileDownloadListener> list = pendingListeners.get(url);
                if (list != null && !list.isEmpty()) {
                    for (FileDownloadListener listener : list) {
                        if (listener != null) {
                            if(null != file && file.exists()){
                                listener.onProgress(100);
                            }
                            listener.onFinished(file, errorMessage);
                        }
                    }
                    pendingListeners.remove(url);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  callbackPendingTaskFinished Failed: " + e);
        }

    }

    private static Lock getLock(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            synchronized (urlLocks) {
                ReentrantLock lock = urlLocks.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    urlLocks.put(url, lock);
                }
                return lock;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  getLock Failed: " + e);
        }
        return null;
    }

    public static void removeLock(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            urlLocks.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  removeLock Failed: " + e);
        }
    }

}
