/*
 * Base for handlers of page-sent actions, which HybridJsBridge.handle looks up by action name in
 * its registry and calls with the registry's callbacks.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

public abstract class HybridMethodHandler {

    public abstract String getMethodName();

    public String[] getNames() {
        return new String[]{ getMethodName() };
    }

    public abstract void handle(HybridBridgeCallbacks callbacks, BridgeMessage msg, HybridJsBridge bridge);

    /**
     * Returns null after error 104 has already been sent, so a caller should just return on null;
     * an empty value counts as missing.
     */
    public static String requireField(BridgeMessage msg, HybridJsBridge bridge, String field) {
        String v = msg.params.get(field);
        if (TextUtils.isEmpty(v)) {
            ErrorResponder.sendError(msg, bridge, 104, "missing field: " + field);
            return null;
        }
        return v;
    }

    public static String requireParam(BridgeMessage msg, HybridJsBridge bridge, String field) { return requireField(msg, bridge, field); }
}
