/*
 * Answers the page's JavaScript callback named by a message's callbackid parameter, with either a
 * given result string or an error object built by sendError; reject and resolve are aliases of
 * sendError and respond.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import org.json.JSONObject;

public abstract class ErrorResponder {

    public static void sendError(BridgeMessage msg, HybridJsBridge bridge, int code, String message) {
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("success", false);
            o.put("code", code);
            o.put("message", message != null ? message : "");
            json = o.toString();
        } catch (Throwable ignore) {
            // Hand-built fallback used if building the JSON throws; it leaves out the message
            // field.
            json = "{\"success\":false,\"code\":" + code + "}";
        }
        respond(msg, bridge, json);
    }

    public static void respond(BridgeMessage msg, HybridJsBridge bridge, String result) {
        String cbId = msg.params.get("callbackid");
        // With no callbackid or no bridge the result is silently dropped, so messages sent without
        // a callbackid never get a reply.
        if (TextUtils.isEmpty(cbId) || bridge == null) return;
        CallbackInvoker.invoke(bridge, cbId, result);
    }

    public static void reject(BridgeMessage msg, HybridJsBridge bridge, int code, String message) { sendError(msg, bridge, code, message); }

    public static void resolve(BridgeMessage msg, HybridJsBridge bridge, String result) { respond(msg, bridge, result); }
}
