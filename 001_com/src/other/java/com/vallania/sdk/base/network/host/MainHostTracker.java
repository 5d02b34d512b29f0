/*
 * Reports a "domain_switching" metric when a request moves from one host to another, recording the
 * result, the old and new hosts, the request path, and an error code and message taken from the
 * given Throwable. Any failure is logged and never reaches the caller.
 */
package com.vallania.sdk.base.network.host;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/**
 * 主域名切换埋点统计类
 * 负责上报多域名切换事件及其错误信息
 */
public abstract class MainHostTracker {

    /**
     * 上报主域名切换事件，切换前或切换后域名为空时不上报
     *
     * @param beforeUrl   切换前域名
     * @param afterUrl    切换后的域名
     * @param path        请求路径
     * @param resResult   执行的结果
     * @param error       失败时的异常，用于取 error_code 与 error_msg
     */
    public static void trackSwitch(String beforeUrl, String afterUrl, String path, String resResult, Throwable error) {
        try {
            // Both hosts are required; a switch missing either side is dropped without a log
            // entry.
            if(TextUtils.isEmpty(beforeUrl)){
                return;
            }
            if(TextUtils.isEmpty(afterUrl)){
                return;
            }
            TrackEvent event = new TrackEvent(null, "domain_switching");
            event.put("status", resResult);

            int code = 0;
            try {
                // Negative or zero codes from the resolver, and any exception it throws, are all
                // reported as 0.
                code = ErrorCodeResolver.resolve(error);
                if (code <= 0) {
                    code = 0;
                }
            } catch (Throwable ignore) {
            }
            event.put("error_code", code);
            String message = "";
            try {
                // A null error or one without a message is reported as an empty string rather than
                // being left out.
                if (error != null && error.getMessage() != null) {
                    message = error.getMessage();
                }
            } catch (Throwable ignore) {
            }
            event.put("error_msg", message);

            // Hosts and path are added with putField, while status, error_code and error_msg use
            // put.
            event.putField("before_host", beforeUrl);
            event.putField("after_host", afterUrl);
            event.putField("path", path);

            TrackManager.getInstance().trackMetric(event);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [MainHostTracker] trackSwitch failed: ", e));
        }
    }
}
