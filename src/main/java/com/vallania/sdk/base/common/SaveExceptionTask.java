package com.vallania.sdk.base.common;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class SaveExceptionTask implements Runnable {
    public final String message;

    public SaveExceptionTask(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        String exMsg = "saveException:";
        String exErrorType = "saveException:errorType = ";
        try {
            String str = String.valueOf(this.message);

            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, exMsg + str);

            if (TextUtils.isEmpty(str)) {
                return;
            }

            String crashType = CrashReporter.getErrorType(str);
            if (TextUtils.isEmpty(crashType)) {
                crashType = "UnknownError";
            }
            String strType = exErrorType + crashType;
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, strType);

            String crashInfo = str.replaceAll("\u0001", " ");

            TrackManager.getInstance().track(new TrackEventData(null, "crash").
                    putData("crash_type", crashType).
                    putData("crash_info", crashInfo).putData("is_try_catch", Boolean.TRUE));

        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.CUSTOM, throwable);
        }
    }
}
