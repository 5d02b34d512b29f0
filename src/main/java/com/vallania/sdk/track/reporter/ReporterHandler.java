/*
 * Runs on the looper it is given and turns message 10011, whose obj must be a TrackEvent, into a
 * ReportSender task. That task is submitted to the executor of the TrackManager held in
 * TrackSingleton.dispatcher. Null events are dropped, other message codes are ignored, and
 * exceptions from submitting are logged rather than thrown.
 */
package com.vallania.sdk.track.reporter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ObjectUtil;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.api.ReportSender;
import com.vallania.sdk.track.api.TrackManager;
import com.vallania.sdk.track.api.TrackSingleton;

public final class ReporterHandler extends Handler {
  public ReporterHandler(Looper mLooper) {
    super(mLooper);
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      // 上报单条事件
      case 10011:
        final TrackEvent event = (TrackEvent) msg.obj;
        if (ObjectUtil.isNull(event)) {
          return;
        }
        try {
          TrackManager dispatcher = TrackSingleton.dispatcher;
          dispatcher.executor.submit(new ReportSender(dispatcher,event));
        } catch (Exception e) {
          VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:ReporterHandler:", e.toString());
        }
        break;
      default:
        break;
    }
  }
}
