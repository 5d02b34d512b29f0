/*
 * Decides what happens after one host attempt made by HostFailoverExecutor. On success, or on an
 * error that still shows the host answered, it records the host through
 * MainHostManager.markHostSuccess; otherwise it either moves to the next host in the shared queue
 * through tryHostAt or reports the error. When the attempt followed a switch, trackKey holds the
 * previous host and the outcome is reported to MainHostTracker.
 */
package com.vallania.sdk.base.network.host;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdLoadError;

import java.util.List;

/**
 * 请求回调：成功则更新 lastSuccess 并结束；/appsetting 或域名失败且有下一个站点时切换，否则停止。
 */
public final class MainHostCallback implements BidResultCallback {
    public final String host;
    public final String path;
    public final int index;
    /**
     * Host this attempt switched away from; null on the first attempt, which turns off switch
     * tracking.
     */
    public final String trackKey;
    /**
     * Error of the previous host, passed along to tracking.
     */
    public final Throwable lastError;
    public final AppSettingListener callback;
    public final List hostQueue;
    public final AdUrlHandler executor;

    public MainHostCallback(String host, String path, int index, String trackKey, Throwable lastError,
                     AppSettingListener callback, List hostQueue, AdUrlHandler executor) {
        this.host = host;
        this.path = path;
        this.index = index;
        this.trackKey = trackKey;
        this.lastError = lastError;
        this.callback = callback;
        this.hostQueue = hostQueue;
        this.executor = executor;
    }

    @Override
    public void onSuccess(Object result) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] success host=" + host
                    + ", path=" + path + ", index=" + index);
            // If this bookkeeping throws, the caller gets onError and never sees the result.
            MainHostManager.markHostSuccess(host);
            if (trackKey != null) {
                MainHostTracker.trackSwitch(trackKey, host, path, "success", lastError);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostExecutor] onSuccess handle failed: ", e));
            HostFailoverExecutor.notifyError(callback, e);
            return;
        }
        try {
            // A listener exception here is only logged; notifyError is reached only if the logging
            // itself throws.
            callback.onSuccess(result);
        } catch (Throwable e) {
            try {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] ResultCallback.onSuccess threw: " + e);
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [MainHostExecutor] onSuccess handle failed: ", t));
                HostFailoverExecutor.notifyError(callback, t);
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            final boolean isAppSetting = "/appsetting".equals(path);
            // /appsetting never takes this branch, so its errors always go on to the switching
            // logic.
            final boolean shouldMarkLastSuccess = !isAppSetting && shouldMarkLastSuccess(error);
            if (shouldMarkLastSuccess) {
                final int httpStatus = FailureUtils.extractHttpStatusCode(error);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] http reachable, mark lastSuccess, host=" + host
                        + ", path=" + path + ", index=" + index + ", httpStatus=" + httpStatus);
                // The host answered, so it is recorded as good and the original error goes to the
                // caller without trying other hosts.
                MainHostManager.markHostSuccess(host);
                if (trackKey != null) {
                    MainHostTracker.trackSwitch(trackKey, host, path, "success", lastError);
                }
                HostFailoverExecutor.notifyError(callback, error);
                return;
            }

            final boolean isDomainFailure = FailureUtils.isDomainFailure(error);
            final boolean hasNextHost = (index + 1) < hostQueue.size();
            // Example: a path other than /appsetting failing with UnknownHostException at index 0
            // of three hosts moves to index 1, while the same path with HTTP 500 stops here;
            // /appsetting with 500 moves on as well when a next host exists.
            final boolean shouldSwitchHost = isAppSetting || isDomainFailure;
            if (trackKey != null) {
                MainHostTracker.trackSwitch(trackKey, host, path, FailureUtils.isDomainFailure(error) ? "dns_failed" : "api_failed", lastError);
            }

            // hasNextHost checks only the size, so a blank next entry is skipped by tryHostAt and
            // may end in the all-hosts-failed error.
            if (shouldSwitchHost && hasNextHost) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] switch next, from=" + host
                        + ", to=" + hostQueue.get(index + 1) + ", path=" + path + ", domainFail=" + isDomainFailure + ", err=" + error);
                HostFailoverExecutor.tryHostAt(index + 1, hostQueue, path, host, error, executor, callback);
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostExecutor] stop failover, host=" + host
                    + ", path=" + path + ", domainFail=" + isDomainFailure + ", hasNext=" + hasNextHost + ", err=" + error);
            HostFailoverExecutor.notifyError(callback, error);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [MainHostExecutor] onError handle failed: ", e));
            HostFailoverExecutor.notifyError(callback, e);
        }
    }

    /** HTTP 状态码为 2xx/3xx，或无状态码时错误链中含 errorType 为 2 的 AdLoadError，视为主机可达。 */
    private static boolean shouldMarkLastSuccess(Throwable error) {
        try {
            int httpStatus = FailureUtils.extractHttpStatusCode(error);
            // A status decides alone: 204 and 302 count as reachable, 404 and 500 do not.
            if (httpStatus > 0) {
                return httpStatus >= 200 && httpStatus < 400;
            }
            // With no status found, the chain is walked with the same 20-link and self-cause
            // limits as in FailureUtils.
            Throwable cur = error;
            for (int i = 0; cur != null && i < 20; i++) {
                if (cur instanceof AdLoadError && ((AdLoadError) cur).reason == AdLoadError.NO_FILL) {
                    return true;
                }
                Throwable next = cur.getCause();
                if (next == cur) break;
                cur = next;
            }
            return false;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [MainHostFailureUtils] shouldMarkLastSuccess failed: " + t);
            return false;
        }
    }

}
