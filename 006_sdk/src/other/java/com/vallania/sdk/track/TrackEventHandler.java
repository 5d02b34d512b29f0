/*
 * Handles track messages on the dispatcher thread in two stages. A message with what 0 is posted
 * back to this handler as what 1. A what 1 message writes the event through the reporter's DAO and
 * forwards it to the reporter's own handler. Messages without a TrackEvent, or whose event has no
 * type, are dropped silently.
 */
package com.vallania.sdk.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.reporter.DefaultReporter;
import com.vallania.sdk.track.reporter.ReporterConfig;
import com.vallania.sdk.track.reporter.ReporterHub;
import com.vallania.sdk.track.reporter.ReporterType;
import com.vallania.sdk.track.reporter.TrackReporter;

public final class TrackEventHandler extends Handler {

    public final ReporterHub reporter;

    public TrackEventHandler(Looper looper) {
        super(looper);
        // The config object is shared, so the first handler creates a DefaultReporter and stores
        // it there, and later handlers reuse that same reporter.
        ReporterConfig config = ReporterType.REPORTER_TYPE_DEFAULT;
        if (ObjectUtil.isEmpty(config.reporter)) {
            config.reporter = new DefaultReporter();
        }
        reporter = new ReporterHub(config.reporter);
    }


    @Override
    public void handleMessage(Message msg) {
        TrackEvent trackEvent = null;
        Object trackObj = msg.obj;
        if (!ObjectUtil.isEmpty(trackObj)) {
            // An object that is not a TrackEvent fails the cast; the failure is swallowed and the
            // message is ignored below.
            try {
                trackEvent = (TrackEvent) trackObj;
            } catch (Exception ignored) {
            }
        }
        if (ObjectUtil.isEmpty(trackEvent)) {
            return;
        }
        TrackEventType trackEventType = trackEvent.eventType;
        if (ObjectUtil.isEmpty(trackEventType)) {
            return;
        }
        // Stage 0 only re-queues the event as stage 1, so the write happens on a later pass of
        // this looper, after any messages already queued.
        if (msg.what == 0) {
            Message result = obtainMessage(1, trackEvent);
            result.sendToTarget();
        } else if (msg.what == 1 && !ObjectUtil.isEmpty(reporter) && !ObjectUtil.isEmpty(reporter.reporter)) {
            TrackReporter trackReporter = reporter.reporter;
            Message message = Message.obtain();
            try {
                // Locking on the reporter keeps the insert and the forward together with respect
                // to any other code that locks the same reporter.
                synchronized (trackReporter) {
                    if (ObjectUtil.isEmpty(trackReporter.trackDao)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "trackDao is null");
                    } else {
                        // store the event, then hand it on to the reporter's handler
                        trackReporter.trackDao.insertEvent(trackEvent);
                        if (ObjectUtil.isEmpty(message)) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "message is null");
                        } else {
                            // The reporter's handler receives the event under what code 10011.
                            message.what = 10011;
                            message.obj = trackEvent;
                            trackReporter.handler.sendMessage(message);
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged, not rethrown, so one bad event does not stop the handler
                // thread.
                VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:reportEvent:", e.toString());
            }
        }
    }
}
