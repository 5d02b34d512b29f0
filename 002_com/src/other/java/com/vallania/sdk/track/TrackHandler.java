/*
 * Moves TrackEvents through two message stages on the supplied Looper. A message with what 0 runs
 * the event's processor and re-posts the result as what 1. A message with what 1 stores the event
 * through the reporter's DAO when realtime reporting is off. It then forwards the event to the
 * reporter's own handler as message 10011. The reporter comes from the default ReporterSpec and is
 * created on first use.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Checker;
import com.vallania.sdk.track.reporter.DefaultTrackReporter;
import com.vallania.sdk.track.reporter.ReporterHolder;
import com.vallania.sdk.track.reporter.ReporterSpec;
import com.vallania.sdk.track.reporter.ReporterType;
import com.vallania.sdk.track.reporter.TrackReporter;

public final class TrackHandler extends Handler {

    public final ReporterHolder reporterHolder;

    public TrackHandler(Looper looper) {
        super(looper);
        // The spec object is shared, so assigning its reporter here makes later TrackHandlers
        // reuse the same reporter instance.
        ReporterSpec spec = ReporterType.REPORTER_TYPE_DEFAULT;
        if (Checker.isNull(spec.reporter))
            spec.reporter = new DefaultTrackReporter();
        reporterHolder = new ReporterHolder(spec.reporter);
    }

    @Override
    public void handleMessage(Message msg) {
        TrackEvent event = null;
        // An obj that is not a TrackEvent fails the cast, leaves event null and the message is
        // dropped.
        if (!Checker.isNull(msg.obj))
            try {
                event = (TrackEvent) msg.obj;
            } catch (Exception ignored) {
            }

        if (Checker.isNull(event))
            return;

        final EventProcessor processor = event.processor;
        if (Checker.isNull(processor))
            return;

        // 0: process the event, 1: report the processed event
        if (msg.what == 0) {
            EventProcessor eventProcessor = processor.getProcessor();
            // The processed event becomes the obj of the stage-1 message; if processing returns
            // null, stage 1 drops it at the null check above.
            Message message = obtainMessage(1, eventProcessor.process(event));
            message.sendToTarget();
        } else if (msg.what == 1) {
            if (Checker.isNull(reporterHolder) || Checker.isNull(reporterHolder.reporter))
                return;
            TrackReporter reporter = reporterHolder.reporter;
            Message message = Message.obtain();
            try {
                // Locking on the reporter serializes the DAO insert and the handoff with other
                // handlers sharing that reporter.
                synchronized (reporter) {
                    SdkSettings settings = SettingsHolder.INSTANCE;
                    settings.ensureLoaded("sdkRealtimeEvent", false);
                    // With sdkRealtimeEvent 0 the event is persisted before forwarding; a missing
                    // DAO stops here, so the event is neither stored nor forwarded.
                    if (settings.config.sdkRealtimeEvent == 0) {
                        if (Checker.isNull(reporter.trackDao)) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "trackDao is null");
                            return;
                        }
                        reporter.trackDao.insert(event);
                    }
                    if (Checker.isNull(message)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "message is null");
                    } else {
                        message.what = 10011;
                        message.obj = event;
                        reporter.handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:reportEvent:", e.toString());
            }
        }
    }
}
