/*
 * Handles a user agent result and decides whether to store it in DeviceMetaData or retry on the
 * main thread. With no stored value, a non-empty result is stored; an empty one starts
 * MainUserAgentTask on the main looper if the click settings allow it, or is logged as a failure.
 * With a stored value, only a different non-empty result replaces it.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SdkSettings;

public final class UserAgentCallback {

    public final Context context;

    public final DeviceMetaData deviceMetaData;

    public UserAgentCallback(DeviceMetaData deviceMetaData, Context context) {
        this.deviceMetaData = deviceMetaData;
        this.context = context;
    }

    public final void onUserAgentObtained(Object result) {
        // The result must be a String or null; any other type throws ClassCastException.
        String userAgent = (String) result;

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                StringConcat.concat("    >> [ZMDeviceMetaData123]  obtain ua in background: ", userAgent));

        if (TextUtils.isEmpty(this.deviceMetaData.userAgent)) {

            if (!TextUtils.isEmpty(userAgent)) {
                this.deviceMetaData.updateUserAgent(userAgent);
            } else if (SdkSettings.ClickSettingsHolder.settings.enableObtainUaWithMainThread) {

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  start obtain ua in main");

                Context context = this.context;
                final MainUserAgentCallback callback = new MainUserAgentCallback(this);

                // main-thread user agent method
                MainUserAgentTask r = new MainUserAgentTask(context, callback);

                // Runs inline when already on the main thread, otherwise posts to the main looper,
                // so the task always runs there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    r.run();
                } else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(r);
                }

            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  obtain ua Failed in background");
            }

        } else {
            if (!TextUtils.isEmpty(userAgent) && !userAgent.equals(this.deviceMetaData.userAgent)) {
                this.deviceMetaData.updateUserAgent(userAgent);
            }
        }
    }

}
