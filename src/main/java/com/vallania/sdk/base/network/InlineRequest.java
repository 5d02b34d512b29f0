/*
 * Packages the inputs of one inline install request so it can be sent to any host. The constructor
 * keeps the target and caller packages, click-through, consent flag and timeouts. Each request
 * call joins the host with "/googleInlineUrl" and passes that URL, these values and the caller's
 * callback to InlineApiHelper.requestOnce.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import com.vallania.sdk.base.network.host.AdUrlHandler;
import com.vallania.sdk.base.network.host.MainHostCallback;
import com.vallania.sdk.base.network.host.MainHostUrlUtils;

/**
 * Sends the inline install request to one candidate host, for host failover.
 */
public final class InlineRequest implements AdUrlHandler {
    public final Context context;
    public final String targetPackage;
    public final String callerPackage;
    public final String clickThrough;
    public final boolean consentOn;
    public final TimeoutConfig timeoutConfig;

    public InlineRequest(Context context, String targetPackage, String callerPackage, String clickThrough,
                         boolean consentOn, TimeoutConfig timeoutConfig) {
        this.context = context;
        this.targetPackage = targetPackage;
        this.callerPackage = callerPackage;
        this.clickThrough = clickThrough;
        this.consentOn = consentOn;
        this.timeoutConfig = timeoutConfig;
    }

    @Override
    public void request(String host, MainHostCallback callback) {
        // Each call builds a fresh URL from its own host, so sending to another host reuses the
        // same stored values.
        String url = MainHostUrlUtils.appendPath(host, "/googleInlineUrl");
        InlineApiHelper.requestOnce(context, url, targetPackage, callerPackage, clickThrough, consentOn, timeoutConfig, callback);
    }
}
