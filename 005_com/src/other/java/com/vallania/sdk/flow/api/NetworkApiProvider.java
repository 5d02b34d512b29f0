/*
 * Routes three reporting methods (reportImpression, logRequest and reportEndcardShow) to handlers
 * that each write a log line for an AdResponse. execute dispatches on the method name. When
 * isMainThread is true, the handler is queued on the shared cached thread pool; otherwise it runs
 * inline on the caller's thread. Unknown names and payloads that are not an AdResponse are
 * ignored, and no path in this class passes a result to the callback.
 */
package com.vallania.sdk.flow.api;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 基于网络的实现
 * 处理与网络相关的操作，如请求日志记录、展示上报和 endcard 展示上报
 */
public class NetworkApiProvider implements ApiProvider {

    /**
     * Shared by all three async wrappers. A cached pool creates threads on demand and reuses idle
     * ones, so concurrent reports do not wait on each other.
     */
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    @Override
    public final void execute(String method, Object paramsData, ApiRequest params,
                        ComponentContext context, boolean isMainThread, ApiResultCallback callback) {
        try {
            // Each case label is the hashCode of one method name, and equals is checked again
            // inside the case because different strings can share a hash. A null method throws
            // here and lands in the catch below.
            switch (method.hashCode()) {
                case -2061708707:
                    // reportImpression
                    if (!method.equals("reportImpression") ||
                            !(paramsData instanceof AdResponse)) {
                        // Returning here has the same effect as the break in the other branch,
                        // since nothing follows the switch.
                        return;
                    }
                    if (isMainThread) {
                        reportImpressionAsync((AdResponse)paramsData);
                    } else {
                        logImpression((AdResponse)paramsData);
                    }
                    break;
                case -926387541:
                    // logRequest
                    if (!method.equals("logRequest") ||
                            !(paramsData instanceof AdResponse)) {
                        return;
                    }
                    if (isMainThread) {
                        logRequestAsync((AdResponse)paramsData);
                    } else {
                        logAdRequest((AdResponse)paramsData);
                    }
                    break;
                case -543028684:
                    // reportEndcardShow
                    if (method.equals("reportEndcardShow") &&
                            (paramsData instanceof AdResponse)) {
                        if (isMainThread) {
                            reportEndcardShowAsync((AdResponse)paramsData);
                        } else {
                            logEndcardShow((AdResponse)paramsData);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Exceptions from dispatch or from inline handlers are logged and not rethrown, so
            // execute returns normally after them.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [NetworkApiProvider] execute failed: ", e));
        }
    }

    // 异步上报广告请求日志的方法
    public final void logRequestAsync(AdResponse adResponse) {
        // Queued work runs later on a pool thread, where execute's catch does not reach it, though
        // each handler catches its own exceptions.
        threadPool.execute(() -> logAdRequest(adResponse));
    }

    // 异步上报广告展示的方法
    public final void reportImpressionAsync(AdResponse adResponse) {
        threadPool.execute(() -> logImpression(adResponse));
    }

    // 异步上报 endcard 展示的方法
    public final void reportEndcardShowAsync(AdResponse adResponse) {
        threadPool.execute(() -> logEndcardShow(adResponse));
    }

    /**
     * Only writes a success log line and never reads the AdResponse. The impression and request
     * handlers below have the same shape.
     */
    public final void logEndcardShow(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Endcard show reported successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to report endcard show", e);
        }
    }

    public final void logImpression(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Ad impression reported successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to report ad impression", e);
        }
    }

    public final void logAdRequest(AdResponse adResponse) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Ad request logged successfully");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to log ad request", e);
        }
    }
}
