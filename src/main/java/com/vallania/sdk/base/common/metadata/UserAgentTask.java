/*
 * A Runnable wrapper that calls fetchUserAgent on the given DeviceProfile with the stored context,
 * on whichever thread runs it.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;

public final class UserAgentTask implements Runnable {
    public final DeviceProfile deviceMetaData;
    public final Context context;

    public UserAgentTask(DeviceProfile deviceProfile, Context context) {
        this.deviceMetaData = deviceProfile;
        this.context = context;
    }

    @Override
    public final void run() {
        this.deviceMetaData.fetchUserAgent(this.context);
    }
}
