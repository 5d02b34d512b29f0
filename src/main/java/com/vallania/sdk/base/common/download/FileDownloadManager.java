/*
 * Serves file requests by URL, answering from the disk cache when FileCache.existCache accepts it
 * at 100 percent and otherwise sharing one download among all callers. startDownload checks the
 * cache under a per-URL lock from urlLocks, then queues the caller's ListenerEntry in
 * pendingListeners. Only the caller that first adds the URL to downloadingUrls starts a
 * DownloadRequest. When that request ends, UrlDownloadCallback calls callbackPendingTaskFinished
 * to notify and drop every queued entry, then clears the URL from downloadingUrls and urlLocks.
 * The Async variants pass the work to TaskExecutor.
 */
package com.vallania.sdk.base.common.download;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.internal.core.DownloadRequestCache;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.ads.banner.BannerLogFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用于管理从本地缓存获取文件以及下载文件到缓存。
 */
public class FileDownloadManager {

    /**
     * onFinished receives the cached file on success, or a null file and an error text on failure.
     * In this file onProgress is only called with 100, just before onFinished and only when the
     * file exists.
     */
    public interface FileDownloadListener {
        void onFinished(final File cacheFile, final String errorMsg);

        default void onProgress(int progress) {

        }
    }


    /**
     * Holds the URLs that have a download in flight. The check-and-add in startDownload runs under
     * this queue's monitor, so only one caller starts each download.
     */
    public static final ConcurrentLinkedQueue downloadingUrls = new ConcurrentLinkedQueue<>();
    /**
     * Maps a URL to an ArrayList of ListenerEntry waiting for its result. Those lists are not
     * thread-safe, so they are read and changed under this map's monitor.
     */
    public static final ConcurrentHashMap pendingListeners = new ConcurrentHashMap<>();

    /**
     * Removes every entry whose listener is identical (==) to the given one, and also prunes
     * entries whose listener is gone. The download itself keeps running.
     */
    public static void removeFileDownloadListener(String url, FileDownloadListener listener) {
        try {
            if (TextUtils.isEmpty(url) || listener == null) {
                return;
            }
            List fileDownloadListener = (List) pendingListeners.get(url);
            if (fileDownloadListener == null) {
                return;
            }
            synchronized (pendingListeners) {
            Iterator iterator = fileDownloadListener.iterator();

            while (iterator.hasNext()) {

                ListenerEntry entry = (ListenerEntry) iterator.next();
                FileDownloadListener realListener = entry.listener;
                if (realListener == null) {
                    realListener = entry.listenerRef != null ? entry.listenerRef.get() : null;
                }
                if (realListener == null) {
                    iterator.remove();
                } else if (realListener == listener) {
                    iterator.remove();
                }
            }
            }
        } catch (Exception e) {
            log("removeFileDownloadListener, exception = " + e);
        }
    }

    public static void downloadFileAsyncWithWeak(String url, FileDownloadListener listener) {
        WeakAsyncDownloadTask task = new WeakAsyncDownloadTask(url, listener);
        TaskExecutor.execute(task);
    }

    /**
     * Takes the same path as downloadFile; it differs only in passing false to ListenerEntry
     * instead of true.
     */
    public static void downloadFileWithWeak(String url, FileDownloadListener listener) {
        ListenerEntry entry = new ListenerEntry(listener, false);
        startDownload(url, entry);
    }

    public static void downloadFileAsync(String url, FileDownloadListener listener) {
        AsyncDownloadTask task = new AsyncDownloadTask(url, listener);
        TaskExecutor.execute(task, "downloadFileAsync");
    }


    public static void downloadFile(String url, FileDownloadListener listener) {
        try {
            ListenerEntry entry = new ListenerEntry(listener, true);
            startDownload(url, entry);
        } catch (Exception e) {
            log("downloadFile catch " + url);
        }
    }

    /**
     * The order matters. The cache check runs under the URL's lock, and the entry is queued before
     * downloadingUrls is checked. So when this call starts the download, its listener is already
     * in the list that the completion callback drains.
     */
    public static void startDownload(String url, ListenerEntry entry) {
        log("downloadFile start download url " + url);
        if (TextUtils.isEmpty(url)) {
            // An empty url fails at once with a null file and "url is empty".
            callbackFinishListener(entry, null, "url is empty");
            return;
        }

        Lock lock = getLock(url);
        try {
            lock.lock();
            // 判断是否有缓存
            if (FileCache.existCache(100, url)) {
                // 本地已有缓存文件
                File cacheFile = FileCache.getCacheFile(url);
                // On a cache hit, progress 100 is reported only when the file is actually present,
                // and the entry finishes at once without being queued. The URL's lock is then
                // dropped from urlLocks, so the next call creates a fresh one, while finally still
                // unlocks this one.
                if (cacheFile != null && cacheFile.exists()) {
                    callbackProgressListener(entry, 100);
                }
                log("downloadFile, has cache and cache is valid, url = " + url);
                callbackFinishListener(entry, cacheFile, null);
                removeLock(url);
                return;
            }
        } catch (Exception e) {
            // An exception in the cache check is logged, and the code falls through to the
            // download path.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [FileDownloadManager]" + "  downloadFile Failed: " + e);
        } finally {
            lock.unlock();
        }

        // 文件本地未下载，开启下载任务
        addToPendingTask(url, entry);

        try {
            boolean isFirst;
            synchronized (downloadingUrls) {
                isFirst = !downloadingUrls.contains(url);
                if (isFirst) {
                    downloadingUrls.add(url);
                }
            }
            if (isFirst) {
                log("downloadFile start downloading " + url);
                // A request already in DownloadRequestCache.requests is reused. Either way its
                // requestCallback is replaced, and the result arrives through UrlDownloadCallback.
                DownloadRequest downloadRequest = (DownloadRequest) DownloadRequestCache.requests.get(url);
                if (downloadRequest == null) {
                    downloadRequest = new DownloadRequest(url);
                }
                DownloadRequest request = downloadRequest;
                request.requestCallback = new UrlRequestCallback(url);
                request.start(new UrlDownloadCallback(url));
            } else {
                log("downloadFile, but the url is downloading, " + url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  download Failed: ", e));
        }
    }

    public static void callbackProgressListener(ListenerEntry entry, int progress) {
        if (entry == null) {
            return;
        }

        try {
            FileDownloadListener listener = entry.listener;
            if (listener == null) {
                listener = entry.listenerRef != null ? entry.listenerRef.get() : null;
            }

            if (listener != null) {
                listener.onProgress(progress);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  callbackProgressListener Failed: ", e));
        }
    }

    /**
     * Uses the strong listener first and falls back to the weak reference; when both are empty,
     * the call is dropped. Exceptions from the listener are logged here, so one failing listener
     * does not stop callbackPendingTaskFinished from reaching the rest.
     */
    public static void callbackFinishListener(ListenerEntry entry, File cacheFile, String errorMsg) {
        if (entry == null) {
            return;
        }
        try {
            FileDownloadListener listener = entry.listener;
            if (listener == null) {
                listener = entry.listenerRef != null ? entry.listenerRef.get() : null;
            }

            if (listener != null) {
                listener.onFinished(cacheFile, errorMsg);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  callbackFinishListener Failed: ", e));
        }
    }

    /**
     * Duplicates are not filtered, so the same listener queued twice is called twice.
     */
    public static void addToPendingTask(String url, ListenerEntry entry) {
        try {
            synchronized (pendingListeners) {
                List pendingListener = (List) pendingListeners.get(url);
                if (pendingListener == null) {
                    pendingListener = new ArrayList();
                    pendingListeners.put(url, pendingListener);
                }

                pendingListener.add(entry);
                log("downloadFile addToPendingTask FileDownloadListener.size()  = " + pendingListener.size());
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  addToPendingTask Failed: ", e));
        }
    }

    public static void callbackPendingTaskFinished(String url, File cacheFile, String errorMsg) {
        try {
            // Listeners run while the pendingListeners monitor is held, so addToPendingTask on
            // another thread waits until every listener has returned. The entry is removed first,
            // so a listener that asks for the url again starts a new list.
            synchronized (pendingListeners) {
                List pendingListener = (List) pendingListeners.remove(url);
                if (pendingListener != null && !pendingListener.isEmpty()) {
                    Iterator iterator = pendingListener.iterator();

                    while (iterator.hasNext()) {
                        ListenerEntry entry = (ListenerEntry) iterator.next();
                        // Progress 100 is sent only when the file exists, and errorMsg is passed
                        // on as given.
                        if (cacheFile != null && cacheFile.exists()) {
                            callbackProgressListener(entry, 100);
                        }

                        callbackFinishListener(entry, cacheFile, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  callbackPendingTaskFinished Failed: ", e));
        }

    }

    /**
     * The lookup and the insertion both run under the urlLocks monitor, so two callers for the
     * same URL get the same ReentrantLock. An empty url gets null.
     */
    private static Lock getLock(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            Lock lock = null;

            try {
                synchronized (urlLocks) {
                    lock = (Lock) urlLocks.get(url);
                    if (lock == null) {
                        lock = new ReentrantLock();
                        urlLocks.put(url, lock);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  getLock Failed: ", e));
            }
            return lock;
        }
    }

    public static final ConcurrentHashMap urlLocks = new ConcurrentHashMap<>();

    /**
     * Called after a cache hit and after a download ends. Only the map entry goes away; a thread
     * already holding the old lock is unaffected.
     */
    public static void removeLock(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                urlLocks.remove(url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,BannerLogFormatter.format("    >> [FileDownloadManager]  removeLock Failed: ", e));
        }

    }

    /**
     * Logging failures are swallowed, so a logging error cannot abort a download step.
     */
    public static void log(String ss) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, ss);
        } catch (Exception e) {
        }

    }

}
