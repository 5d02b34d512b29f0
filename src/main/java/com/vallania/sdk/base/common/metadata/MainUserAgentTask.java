/*
 * Resolves a user agent on the thread that runs it, which UserAgentCallback arranges to be the
 * main looper, by trying four sources in a fixed order until one is non-empty. A found value is
 * written into the DeviceMetaData reached through the callback's userAgentCallback field; if all
 * sources are empty, only a failure is logged.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class MainUserAgentTask implements Runnable {

    public final Context context;

    public final MainUserAgentCallback callback;

    public MainUserAgentTask(Context context, MainUserAgentCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    public final void run() {
        String userAgent = UserAgentSources.primary(this.context);

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = UserAgentSources.secondary(this.context);
        }

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = UserAgentSources.tertiary(this.context);
        }

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = UserAgentSources.fallback();
        }

        MainUserAgentCallback callback = this.callback;

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                StringConcat.concat("    >> [ZMDeviceMetaData123]  obtain ua in  main: ", userAgent));

        // Still checked because fallback() can also be empty; nothing is written then, so any
        // existing value stays.
        if (!TextUtils.isEmpty(userAgent)) {
            callback.userAgentCallback.deviceMetaData.updateUserAgent(userAgent);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ZMDeviceMetaData123]  obtain ua Failed");
        }

    }
}
