/*
 * Processes track events on the looper it is given, in two stages keyed by Message.what. Stage 0
 * passes the event to the reporter of its eventType and posts the result back to this handler as a
 * stage 1 message. Stage 1 wraps the event in an EventReportTask and hands it to
 * ReportService.executor. Messages whose object is not a TrackEvent with an eventType, and any
 * other what value, are dropped.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.api.EventReportTask;
import com.vallania.sdk.track.api.ReportService;
import com.vallania.sdk.track.api.ReportServiceHolder;
import com.vallania.sdk.track.reporter.DefaultReporter;
import com.vallania.sdk.track.reporter.EventReporter;
import com.vallania.sdk.track.reporter.ReporterConfig;
import com.vallania.sdk.track.reporter.ReporterType;
import com.vallania.sdk.track.reporter.TrackReporter;

public final class TrackEventHandler extends Handler {

    public final EventReporter eventReporter;

    public TrackEventHandler(Looper looper) {
        super(looper);
        // REPORTER_TYPE_DEFAULT is reached through a static field, so a DefaultReporter installed
        // here when it is empty is also seen by every later reader of that config.
        ReporterConfig config = ReporterType.REPORTER_TYPE_DEFAULT;
        if (ObjectUtil.isNull(config.reporter)) {
            config.reporter = new DefaultReporter();
        }
        eventReporter = new EventReporter(config.reporter);
    }

    @Override
    public final void handleMessage(Message msg) {
        TrackEvent trackEvent = null;
        Object object = msg.obj;
        if (!ObjectUtil.isNull(object)) {
            // A wrong object type makes the cast throw; that is swallowed, trackEvent stays null
            // and the message is dropped below.
            try {
                trackEvent = (TrackEvent) object;
            } catch (Exception ignored) {
            }
        }
        if (ObjectUtil.isNull(trackEvent)) {
            return;
        }
        EventProcessor eventProcessor = trackEvent.eventType;
        if (ObjectUtil.isNull(eventProcessor)) {
            return;
        }
        if (msg.what == 0) {
            // The result becomes the next message's object, so stage 1 proceeds only if report
            // returns a TrackEvent whose eventType is not null.
            Object result = eventProcessor.getReporter().report(trackEvent);
            Message message = obtainMessage(1, result);
            message.sendToTarget();
        } else if (msg.what == 1 && !ObjectUtil.isNull(eventReporter) && !ObjectUtil.isNull(eventReporter.reporter)) {
            TrackReporter trackReporter = eventReporter.reporter;
            ReportService reportService;
            try {
                // both paths hand the event to the shared report service
                if (ObjectUtil.isNull(trackReporter.delegate)) {
                    reportService = ReportServiceHolder.INSTANCE;
                } else {
                    reportService = ReportServiceHolder.INSTANCE;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:reportEvent:", e.toString());
                return;
            }
            try {
                // Any Throwable while submitting is swallowed, so a task that cannot be submitted
                // loses the event without a log.
                ReportService.executor.execute(new EventReportTask(reportService, trackEvent));
            } catch (Throwable ignored) {
            }
        }
    }

}
