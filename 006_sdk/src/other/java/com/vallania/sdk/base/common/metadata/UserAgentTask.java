/*
 * Runnable that calls DeviceInfo.loadUserAgent on whichever thread runs it. DeviceInfo posts it to
 * the main looper when its constructor runs off the main thread.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;

public final class UserAgentTask implements Runnable {
    public final DeviceInfo deviceInfo;
    public final Context context;

    public UserAgentTask(DeviceInfo deviceInfo, Context context) {
        this.deviceInfo = deviceInfo;
        this.context = context;
    }

    @Override
    public final void run() {
        deviceInfo.loadUserAgent(context);
    }
}
