/*
 * Merges concurrent requests for the same URL into one download and passes the result to every
 * caller. startDownload first checks the disk cache under a per-URL lock from urlLocks and answers
 * at once when a complete copy exists. Otherwise it queues the caller's ListenerHolder in
 * pendingListeners and enqueues a DownloadRequest only if the URL is not yet in downloadingUrls.
 * callbackPendingTaskFinished later notifies each queued holder and drops that URL's list. The
 * three static collections are shared across threads, and the lists inside pendingListeners are
 * only touched under the pendingListeners monitor.
 */
package com.vallania.sdk.base.common.download;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.internal.registry.DownloadRequestRegistry;
import com.vallania.sdk.base.common.download.request.DownloadRequest;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the utility class for the downloading
 *
 */
public class FileDownloadManager {
    /**
     * URLs whose request has already been enqueued. ConcurrentLinkedQueue makes each call atomic
     * but not a contains-then-add pair, so startDownload wraps that pair in this queue's monitor.
     */
    public static final ConcurrentLinkedQueue<String> downloadingUrls = new ConcurrentLinkedQueue<String>();
    // One download task may be triggered multiple times at the same time, so there may be multiple callbacks to users.
    public static final ConcurrentHashMap<String, List<ListenerHolder>> pendingListeners = new ConcurrentHashMap<String, List<ListenerHolder>>();
    /**
     * One ReentrantLock per URL, created on demand by getLock, which serializes the cache check in
     * startDownload for the same URL.
     */
    public static final ConcurrentHashMap<String, Lock> urlLocks = new ConcurrentHashMap<String, Lock>();

    /**
     * Removes every holder whose listener is the same instance as listener, comparing by
     * reference. It also prunes holders whose weak referent has been collected. It does nothing
     * for an empty url, a null listener, or a URL with no queued list.
     */
    public static void removeFileDownloadListener(String url, FileDownloadListener listener) {
        try {
            if (TextUtils.isEmpty(url) || listener == null) {
                return;
            }

            final List<ListenerHolder> fileDownloadListeners = pendingListeners.get(url);
            if (fileDownloadListeners == null) {
                return;
            }

            // The lists are plain ArrayLists, so iteration and removal share the pendingListeners
            // monitor with addToPendingTask and callbackPendingTaskFinished.
            synchronized (pendingListeners) {
                Iterator<ListenerHolder> iterator = fileDownloadListeners.iterator();
                while (iterator.hasNext()) {
                    ListenerHolder holder = iterator.next();
                    // Prefers the strong listener and falls back to the weak referent; null means
                    // this holder has no one left to notify.
                    FileDownloadListener temp = holder.listener != null ? holder.listener : holder.weakRef != null ? holder.weakRef.get() : null;
                    if (temp == null) {
                        iterator.remove();
                        continue;
                    }

                    if (temp == listener) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            logMessage("removeFileDownloadListener, exception = " + e);
        }
    }

    /**
     * Runs on the IO pool, so the caller returns before the cache check or any queueing happens.
     */
    public static void downloadFileAsyncWithWeak(final String url, final FileDownloadListener listener) {
        ThreadPoolManager.executeIO(new Runnable() {
            @Override
            public void run() {
                downloadFileWithWeak(url, listener);
            }
        });
    }

    public static void downloadFileWithWeak(String url, FileDownloadListener listener) {
        // Builds the holder with false; downloadFile builds it with true. The callbacks read
        // either holder.listener or holder.weakRef.
        startDownload(url, new ListenerHolder(listener, false));
    }

    public static void downloadFileAsync(final String url, final FileDownloadListener listener) {
        // Runs downloadFile on the light pool under the task name "downloadFileAsync".
        ThreadPoolManager.executeLight(new Runnable() {
            @Override
            public void run() {
                downloadFile(url, listener);
            }
        }, "downloadFileAsync");
    }

    public static void downloadFile(String url, FileDownloadListener listener) {
        try {
            startDownload(url, new ListenerHolder(listener, true));
        } catch (Exception e) {
            logMessage("downloadFile catch " + url);
        }
    }

    /**
     * An empty url finishes at once with a null file and "url is empty". A complete cache hit
     * finishes with the cached file. Any other case queues the holder so that
     * callbackPendingTaskFinished can notify it later.
     */
    public static void startDownload(String url, ListenerHolder listenerHolder) {
        logMessage("downloadFile start download url " + url);
        if (TextUtils.isEmpty(url)) {
            callbackFinishListener(listenerHolder, null, "url is empty");
            return;
        }
        final Lock lock = getLock(url);
        try {
            lock.lock();
            // A target of 100 requires the whole file; a header recording 999 of 1000 bytes (99%)
            // falls through to a new download.
            if (FileCache.checkExistCache(100, url)) {
                final File cacheFile = FileCache.getCacheFile(url);
                if (cacheFile != null && cacheFile.exists()) {
                    // Progress 100 is sent only when the file is really on disk; the finish
                    // callback fires either way.
                    callbackProgressListener(listenerHolder, 100);
                }
                logMessage("downloadFile, has cache and cache is valid, url = " + url);
                callbackFinishListener(listenerHolder, cacheFile, null);
                // Drops the lock after a hit, so the next call for this URL gets a fresh lock from
                // getLock.
                removeLock(url);
                return;
            }
        } catch (Exception e) {
            // A failed cache check is only logged, and the code then queues and downloads as it
            // would on a miss.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [FileDownloadManager]  downloadFile Failed: " + e);
        } finally {
            lock.unlock();
        }

        // The holder is queued before the downloadingUrls check, so a caller arriving while the
        // URL is already downloading is still notified when that request finishes.
        addToPendingTask(url, listenerHolder);

        try {
            synchronized (downloadingUrls) {
                if (downloadingUrls.contains(url)) {
                    logMessage("downloadFile, but the url is downloading, " + url);
                    return;
                }

                downloadingUrls.add(url);
            }
            logMessage("downloadFile start downloading " + url);
            // Reuses a request the registry already holds for this URL and otherwise builds a new
            // one. In both cases the callback is replaced with one bound to this url before
            // enqueue.
            DownloadRequest request = (DownloadRequest) DownloadRequestRegistry.requests.get(url);
            if (null == request) {
                request = new DownloadRequest(url);
            }
            request.callback = new DownloadRequestCallback(url);
            request.enqueue(new DownloadRequestListener(url));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  download Failed: ", e));
        }
    }

    /**
     * Null holders and collected weak listeners are skipped. A listener that throws is logged, so
     * it cannot break the loop in callbackPendingTaskFinished.
     */
    public static void callbackProgressListener(final ListenerHolder holder, final int progress) {
        if (holder == null) {
            return;
        }

        try {
            // Call back to the user, note the case where the user is garbage collected and reclaimed
            FileDownloadListener listener = holder.listener != null ? holder.listener : holder.weakRef != null ? holder.weakRef.get() : null;
            if (listener != null) {
                listener.onProgress(progress);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  callbackProgressListener Failed: ", e));
        }
    }

    public static void callbackFinishListener(final ListenerHolder holder, final File file, final String errorMessage) {
        if (holder == null) {
            return;
        }

        try {
            FileDownloadListener listener = holder.listener != null ? holder.listener : holder.weakRef != null ? holder.weakRef.get() : null;
            if (listener != null) {
                listener.onFinished(file, errorMessage);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  callbackFinishListener Failed: ", e));
        }
    }

    /**
     * Add it to the queue of the waiting task
     *
     * @param url The path of the download resource
     */
    public static void addToPendingTask(final String url, final ListenerHolder listenerHolder) {
        try {
            // The URL's list is created on first use. The get-then-put runs inside the monitor, so
            // two callers cannot each install a list and lose a holder. Repeated holders are kept,
            // and each one gets its own callbacks.
            synchronized (pendingListeners) {
                List<ListenerHolder> tasksHolders = pendingListeners.get(url);
                if (tasksHolders == null) {
                    tasksHolders = new ArrayList<ListenerHolder>();
                    pendingListeners.put(url, tasksHolders);
                }

                tasksHolders.add(listenerHolder);
                logMessage("downloadFile addToPendingTask FileDownloadListener.size()  = " + tasksHolders.size());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  addToPendingTask Failed: ", e));
        }
    }

    /**
     * Assign the download completion result to all the same tasks
     *
     * @param url               The path of the download resource
     * @param file              File downloaded
     * @param errorMessage      If the download fails, the prompt message of the failure reason
     */
    public static void callbackPendingTaskFinished(String url, File file, String errorMessage) {
        try {
            // Listeners run while this monitor is held, so other threads calling addToPendingTask
            // or removeFileDownloadListener wait until every holder has been notified.
            synchronized (pendingListeners) {
                List<ListenerHolder> tasksHolders = pendingListeners.get(url);
                if (tasksHolders == null) {
                    return;
                }
                // An empty list stays in the map, and no one is notified.
                if (tasksHolders.isEmpty()) {
                    return;
                }

                for (ListenerHolder holder : tasksHolders) {
                    // As in startDownload, progress 100 is sent only for a file that exists. On
                    // failure only onFinished runs, with errorMessage.
                    if (file != null && file.exists()) {
                        callbackProgressListener(holder, 100);
                    }
                    callbackFinishListener(holder, file, errorMessage);
                }
                // Removing the list means a later startDownload for this URL starts a new list.
                pendingListeners.remove(url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  callbackPendingTaskFinished Failed: ", e));
        }
    }

    /**
     * Returns null for an empty url or a failure. The get-then-put runs under the map's monitor,
     * so every thread gets the same Lock instance for a URL.
     */
    private static Lock getLock(final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            synchronized (urlLocks) {
                Lock lock = urlLocks.get(url);
                if (lock == null) {
                    lock = new ReentrantLock();
                    urlLocks.put(url, lock);
                }
                return lock;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  getLock Failed: ", e));
        }
        return null;
    }

    public static void removeLock(final String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            urlLocks.remove(url);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [FileDownloadManager]  removeLock Failed: ", e));
        }
    }

    /**
     * Logging failures are swallowed, so a log call never interrupts a download path.
     */
    public static void logMessage(String msg) {
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, msg);
        } catch (Exception ignored) {
        }
    }

    /**
     * onProgress has an empty default, so implementers only need to supply onFinished.
     */
    public interface FileDownloadListener {

        default void onProgress(int progress) {

        }

        /**
         * File download completed, success or failure.
         *
         * @param file              File download data, null when the download fails.
         * @param errorMessage      If the download fails, the prompt message of the failure reason.
         */
        void onFinished(File file, String errorMessage);
    }
}
