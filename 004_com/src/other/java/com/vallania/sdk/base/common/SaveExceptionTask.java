package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class SaveExceptionTask implements Runnable {
    public final CrashCollector crashCollector;
    public final Throwable throwable;

    public SaveExceptionTask(CrashCollector collector, Throwable th) {
        crashCollector = collector;
        throwable = th;
    }

    @Override
    public final void run() {
        try {
            String stackTrace = CrashCollector.getStackTraceString(throwable);
            StringBuilder builder = new StringBuilder();
            builder.append(stackTrace);
            String errorMsg = builder.toString();
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "saveException:" + errorMsg);
            if (TextUtils.isEmpty(errorMsg)) {
                return;
            }
            String errorType = CrashCollector.parseErrorType(errorMsg);
            if (TextUtils.isEmpty(errorType)) {
                errorType = "UnknownError";
            }
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, "saveException:errorType = " + errorType);
            TrackEventData trackEventData = new TrackEventData(null, "crash")
                    .putExtra("crash_type", errorType)
                    .putExtra("crash_info", errorMsg.replaceAll("\u0001", " "))
                    .putExtra("is_try_catch", true);
            TrackManager.getInstance().trackEvent(trackEventData);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, e);
        }
    }
}
