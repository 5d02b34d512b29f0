/*
 * Serves file downloads keyed by URL, delivering a cached copy at once when FileCache accepts it
 * and otherwise queuing the caller's listener until the download finishes. downloadFileInternal
 * first checks the cache under a per-URL lock from urlLocks. It then adds the listener to
 * pendingListeners and uses pendingUrls to decide whether this caller starts the DownloadRequest
 * or joins one already started. callbackPendingTaskFinished removes the URL's listener list and
 * reports the file or error to each listener. downloadFileWithWeak wraps the listener weakly
 * before calling downloadFile, while the two async methods hand URL and listener to task objects
 * run on executors.
 */
package com.vallania.sdk.base.common.download;

import android.text.TextUtils;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.download.internal.DownloadRequestRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * File Download Core: If a valid cached file exists it will notify instantly; otherwise, will download and alert once complete
 */
public class FileDownloadManager {
    /**
     * URLs whose download has already been started; the check and insert in downloadFileInternal
     * happen together under this queue's monitor.
     */
    public static final ConcurrentLinkedQueue<String> pendingUrls = new ConcurrentLinkedQueue<>();
    /**
     * Listeners waiting per URL, in registration order; HashMap is not thread-safe, so every
     * access in this class synchronizes on the map.
     */
    public static final HashMap<String, List<FileDownloadListener>> pendingListeners = new HashMap<>();
    /**
     * One ReentrantLock per URL, created on demand by getLock and dropped by removeLock after a
     * cache hit.
     */
    public static final ConcurrentHashMap< String, Lock> urlLocks = new ConcurrentHashMap<>();

    /**
     * Downloads the file on the IO executor, if one is available.
     * @param url
     * @param listener callback
     */
    public static void downloadFileAsyncWithWeak(final String url, final FileDownloadListener listener)
    {
        // The task is built before the executor check, so when ioExecutor is null nothing is
        // scheduled and the listener gets no callback.
        IoDownloadTask ioDownloadTask = new IoDownloadTask(url, listener);
        ThreadPoolExecutor ioExecutor = ExecutorManager.ioExecutor;
        if (ioExecutor != null) {
            try {
                // execute can throw, for example RejectedExecutionException from a saturated or
                // shut-down pool; the error is logged and the "executeIO" line is still written.
                ioExecutor.execute(ioDownloadTask);
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "mIOExecutor error", t);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeIO");
        }
    }

    /**
     * Downloads the file, holding the listener only through a weak reference.
     *
     * @param url
     * @param listener callback
     */
    public static void downloadFileWithWeak(final String url, final FileDownloadListener listener)
    {
        // The wrapper reaches the listener only weakly, so the caller must keep its own strong
        // reference or the listener may be collected before any callback.
        WeakReference<FileDownloadListener> reference = new WeakReference<FileDownloadListener>(listener);
        FileDownloadListener callbackWeak = new WeakDownloadListener(reference);
        downloadFile(url, callbackWeak);
    }

    /**
     * Async Method of Downloading Files
     * @param url
     * @param listener
     */
    public static void downloadFileAsync(final String url, final FileDownloadListener listener)
    {
        ExecutorDownloadTask downloadTask = new ExecutorDownloadTask(url, listener);
        ExecutorManager.executeLight(downloadTask, "downloadFileAsync");
    }

    /**
     * Downloads the file, or reports the cached copy if it is still valid.
     * @param url
     * @param listener Callback
     */
    public static void downloadFile(final String url, final FileDownloadListener listener) {
        try {
            // Any exception that escapes the internal path is swallowed here and only the URL is
            // logged, so callers never see a failure thrown.
            downloadFileInternal(url, listener);
        } catch (Exception e) {
            FileDownloadManager.log("downloadFile catch " + url);
        }
    }

    public static void downloadFileInternal(final String url, final FileDownloadListener listener) {
        log("downloadFile start download url " + url);
        // A null or empty URL is answered at once with onFinished(null, "url is empty") without
        // taking a lock or registering a pending entry.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                try {
                    listener.onFinished(null, "url is empty");
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  callbackFinishListener Failed: ", e));
                }
            }
            return;
        }
        // The per-URL lock makes concurrent cache checks for the same URL run one at a time.
        Lock lock = getLock(url);
        try {
            lock.lock();
            if (FileCache.isCacheValid(100, url)) {
                File cacheFile = FileCache.getCacheFile(url);
                // Progress 100 is reported only when the cache file exists, but onFinished below
                // is called either way, possibly with a null file.
                if (cacheFile != null && cacheFile.exists()){
                    if (listener != null) {
                        try {
                            listener.onProgress(100);
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  callbackProgressListener Failed: ", e));
                        }
                    }
                }
                log("downloadFile, has cache and cache is valid, url = " + url);
                if (listener != null) {
                    try {
                        listener.onFinished(cacheFile, null);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  callbackFinishListener Failed: " + e);
                    }
                }
                // Dropping the map entry means the next call for this URL creates a fresh lock;
                // the finally block still unlocks the lock object held here.
                removeLock(url);
                return;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [FileDownloadManager]  downloadFile Failed: " + e);
        } finally {
            lock.unlock();
        }
        // 1、添加当前的任务到pending队列里面
        addToPendingTask(url, listener);

        try {
            boolean isFirst;
            // Doing contains and add under one monitor lets only one caller start the download: if
            // A and B request the same URL, A inserts it and enqueues, while B finds it present
            // and only has its listener queued.
            synchronized (pendingUrls) {
                isFirst = !pendingUrls.contains(url);
                if (isFirst) {
                    pendingUrls.add(url);
                }
            }
            if (isFirst) {
                log("downloadFile start downloading " + url);
                // Reuses a request already registered for the URL, for example one carrying
                // earlier progress, and otherwise creates a new one.
                DownloadRequest downloadRequest = (DownloadRequest) DownloadRequestRegistry.instance.requests.get(url);
                if (downloadRequest == null) {
                    downloadRequest = new DownloadRequest(url);
                }
                // The task and callback are replaced on every start, so a reused request runs with
                // objects bound to this URL.
                downloadRequest.task = new DownloadCall(url);
                downloadRequest.enqueue(new DownloadCallback(url));
            } else {
                log("downloadFile, but the url is downloading, " + url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  download Failed: ", e));
        }
    }

    public static void addToPendingTask(String url, FileDownloadListener listener) {
        // A null listener is not stored, but the download is still started below.
        if (null == listener) {
            return;
        }
        try {
            synchronized (pendingListeners) {
                List<FileDownloadListener> list = pendingListeners.get(url);
                if (null == list) {
                    list = new ArrayList<>();
                    pendingListeners.put(url, list);
                }
                list.add(listener);
                FileDownloadManager.log("downloadFile addToPendingTask FileDownloadListener.size()  = " + list.size());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  addToPendingTask Failed: ", e));
        }
    }

    public static void callbackPendingTaskFinished(String url, File file, String error) {
        try {
            synchronized (pendingListeners) {
                // Listeners run while this monitor is held, so another thread calling
                // addToPendingTask blocks until the loop ends; the same thread may re-enter, since
                // Java monitors are reentrant.
                List<FileDownloadListener> list = pendingListeners.remove(url);
                if (null != list && !list.isEmpty()) {
                    // The entry is removed before the listeners are called, so any listeners added
                    // for the URL from a callback belong to a new download.
                    // Each listener gets progress 100 only when the file exists, then onFinished.
                    // An exception from one listener is logged and the next listener is still called.
                    for (FileDownloadListener k : list) {
                        if (null != k) {
                            try {
                                if (file != null && file.exists()) {
                                    k.onProgress(100);
                                }
                                k.onFinished(file, error);
                            } catch (Exception e) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  callbackPendingTaskFinished Failed: ", e));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  callbackPendingTaskFinished Failed: ", e));
        }
    }

    /**
     * Returns the lock for the url, creating it when missing.
     *
     * @param url the url associated with the Lock
     * @return the lock, or null when the url is empty or the lookup failed
     */
    private static Lock getLock (String url){
        // An empty URL yields null rather than a shared lock.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Synchronizing around get and put makes lookup-or-create atomic, so two threads
            // asking for the same URL receive the same lock object.
            synchronized (urlLocks) {
                Lock lock = urlLocks.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    urlLocks.put(url, lock);
                }
                return lock;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  getLock Failed: ", e));
            return null;
        }
    }

    public static void removeLock(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                // Removal does not take the urlLocks monitor, so it can run while getLock holds
                // that monitor for another call.
                urlLocks.remove(url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, MessageFormatter.concat("    >> [FileDownloadManager]  removeLock Failed: ", e));
        }
    }

    public static void log(String log) {
        try {
            // Failures while logging are ignored so that logging can never break a download path.
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, log);
        } catch (Exception ignore) {
        }
    }

    /**
     * Callback for a download result: onFinished receives the file, or null with an error text,
     * and onProgress defaults to a no-op, so implementations need only onFinished.
     */
    public interface FileDownloadListener {
        void onFinished(File file, String err);

        default void onProgress(int percent) {
        }
    }
}
