/*
 * Runs one request against the main hosts in order until a MainHostCallback ends it.
 * executeWithFailover gets the queue from MainHostManager and calls tryHostAt at index 0;
 * tryHostAt hands the host to the AdUrlHandler together with a callback that may call tryHostAt
 * again with the next index. The failure paths shown here, thrown exceptions included, end in
 * notifyError on the caller's listener.
 */
package com.vallania.sdk.base.network.host;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.io.IOException;
import java.util.List;

/**
 * 请求执行器：按队列顺序逐个尝试主域名，由 MainHostCallback 决定是否切换到下一个站点。
 */
public abstract class HostFailoverExecutor {
    /**
     * @param path      接口路径
     * @param executor  实际发起请求的执行逻辑
     * @param callback  对调用方暴露的统一结果回调
     */
    public static void executeWithFailover(String path, AdUrlHandler executor, AppSettingListener callback) {
        try {
            List queue = MainHostManager.buildQueue();
            if (queue == null || queue.isEmpty()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] executeWithFailover queue empty, path=" + path);
                notifyError(callback, new IOException("main host queue empty"));
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] executeWithFailover start, path=" + path
                    + ", queueSize=" + queue.size() + ", queue=" + queue);
            // The first attempt has no previous host or error, so it is not tracked as a switch.
            tryHostAt(0, queue, path, null, null, executor, callback);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostExecutor] executeWithFailover failed: ", e));
            notifyError(callback, e);
        }
    }

    public static void tryHostAt(int index, List hostQueue, String path, String switchedFrom, Throwable lastError,
                           AdUrlHandler executor, AppSettingListener callback) {
        try {
            // Running past the end, whether by skipping or switching, reports a generic
            // IOException rather than the last host error.
            if (index < 0 || index >= hostQueue.size()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] all hosts failed, path=" + path
                        + ", queueSize=" + hostQueue.size());
                notifyError(callback, new IOException("all main hosts failed"));
                return;
            }
            String host = (String) hostQueue.get(index);
            if (host == null || host.isEmpty()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] skip empty host[" + index + "], path=" + path);
                // Blank entries are skipped without a request, keeping switchedFrom and lastError
                // from the earlier attempt so tracking still names the host that actually failed.
                tryHostAt(index + 1, hostQueue, path, switchedFrom, lastError, executor, callback);
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] try host[" + index + "/" + hostQueue.size() + "]=" + host
                    + ", path=" + path + (switchedFrom != null ? ", switchedFrom=" + switchedFrom : ""));

            // switchedFrom becomes the callback's trackKey, and index lets the callback pick the
            // next host.
            executor.request(host, new MainHostCallback(host, path, index, switchedFrom, lastError, callback, hostQueue, executor));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostExecutor] tryAt failed: ", e));
            notifyError(callback, e);
        }
    }
    public static void notifyError(AppSettingListener callback, Throwable e) {
        try {
            // Exceptions thrown by the listener are only logged so they never reach the code that
            // reported the error.
            callback.onError(e);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostExecutor] ResultCallback.onError threw: ", t));
        }
    }

}
