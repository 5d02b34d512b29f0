/*
 * Processes tracking events in two stages on the looper's thread. A message with what 0 is
 * serialized by its event type's serializer and reposted as what 1; a what-1 message is handed to
 * a shared executor as an EventSendTask. Messages without an event or event type, and other what
 * values, are dropped.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.track.api.EventSendTask;
import com.vallania.sdk.track.api.ReportService;
import com.vallania.sdk.track.api.TrackApi;
import com.vallania.sdk.track.reporter.DefaultReporter;
import com.vallania.sdk.track.reporter.ReportDispatcher;
import com.vallania.sdk.track.reporter.ReporterConfig;
import com.vallania.sdk.track.reporter.ReporterType;

public final class TrackHandler extends Handler {

    public final ReportDispatcher reporter;

    public TrackHandler(Looper looper) {
        super(looper);
        //初始化上报控制器
        ReporterConfig reporterConfig = ReporterType.REPORTER_TYPE_DEFAULT;
        // The default config object is shared, so its reporter is created once and reused by every
        // later handler.
        if (reporterConfig.reporter == null){
            reporterConfig.reporter = new DefaultReporter();
        }
        reporter = new ReportDispatcher(reporterConfig.reporter);
    }

    @Override
    public void handleMessage(Message msg) {
        // 解析数据
        TrackEvent trackEvent = null;
        try {
            // A non-TrackEvent obj throws a ClassCastException, which is swallowed, so the message
            // is dropped below.
            trackEvent = msg.obj == null ? null : (TrackEvent) msg.obj;
        } catch (Exception ignored) {
        }
        if (trackEvent == null || trackEvent.eventType == null) {
            return;
        }
        // 处理数据
        if (msg.what == 0) {
            // 序列化数据
            TrackEventProcessor value = trackEvent.eventType;
            TrackEvent result = value.getSerializer().serialize(trackEvent);
            // A null serialization result is dropped by the null check when this reposted message
            // arrives.
            obtainMessage(1, result).sendToTarget();
        } else if (msg.what == 1) {
            // 上报数据
            if (Checks.isNotNull(reporter)) {
                if (Checks.isNotNull(reporter.reporter)) {
                    ReportService reportService;
                    try {
                        reportService = TrackApi.reportService;
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:reportEvent:", e.toString());
                        return;
                    }
                    try {
                        // Failures to submit the task are swallowed, so the event is lost without
                        // a log entry.
                        ReportService.executor.execute(new EventSendTask(reportService, trackEvent));
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }
}
