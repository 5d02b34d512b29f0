/*
 * Adapts the ad type setting request to the host interface used by the failover code. The
 * constructor captures the context, scene, retry flag and timeouts. Each request call builds the
 * endpoint from the host it is given and passes it, with those values and the caller's callback,
 * to the manager's static request method.
 */
package com.vallania.sdk.base.common.setting;

import android.content.Context;

import com.vallania.sdk.base.network.TimeoutConfig;
import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

public final class AdTypeSettingHostCallback implements AdUrlHandler {
    public final Context context;
    public final int scene;
    public final boolean useRetry;
    public final TimeoutConfig netConfig;
    public final AdTypeSettingManager manager;

    public AdTypeSettingHostCallback(AdTypeSettingManager adTypeSettingManager, Context context, int scene, boolean useRetry, TimeoutConfig timeoutConfig) {
        this.manager = adTypeSettingManager;
        this.context = context;
        this.scene = scene;
        this.useRetry = useRetry;
        this.netConfig = timeoutConfig;
    }

    @Override
    public final void request(String host, MainHostCallback mainHostCallback) {
        // The host arrives with each call, so the full URL is built here every time instead of
        // being stored at construction.
        String appendPath = MainHostUrlUtils.appendPath(host, "/adtypeSetting");
        Context context = this.context;
        // The result goes straight to the callback passed in, not back through this object, so the
        // caller sees success or failure for this host directly.
        AdTypeSettingManager.requestAdTypeSetting(context, appendPath, this.scene, this.useRetry, this.netConfig, mainHostCallback);
    }
}
