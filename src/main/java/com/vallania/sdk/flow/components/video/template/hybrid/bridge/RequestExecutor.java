/*
 * Turns the outcome of one web request made for the page into a result string from
 * WebRequestDispatcher.buildResult and delivers it to the page callback named by callbackid. When
 * a request name is given, it also stores the result in the component context under
 * hybrid_web_request_ plus that name.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;

import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import okhttp3.Response;

import java.io.IOException;

public final class RequestExecutor {

    public final ComponentContext context;
    public final String requestName;
    public final String callbackid;
    public final HybridJsBridge bridge;

    public RequestExecutor(
            ComponentContext context,
            String requestName,
            String callbackid,
            HybridJsBridge bridge
    ) {
        this.context = context;
        this.requestName = requestName;
        this.callbackid = callbackid;
        this.bridge = bridge;
    }

    public final void onFailure(IOException e) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[HybridRequestExecutor] request failed: " + e.getMessage());

        // A transport failure reports status 0, with the exception's message, or network_error
        // when that is empty.
        String failResult = WebRequestDispatcher.buildResult(
                false, 0, null, requestName,
                TextUtils.isEmpty(e.getMessage()) ? "network_error" : e.getMessage()
        );
        if (context != null && !TextUtils.isEmpty(requestName)) {
            context.put("hybrid_web_request_" + requestName, failResult);
        }
        WebRequestDispatcher.deliver(bridge, callbackid, failResult);
    }

    public final void onResponse(Response response) {
        int status = response.code();
        // The body is read before branching so that both success and failure results carry it.
        String resultBody = WebRequestDispatcher.readBody(response);
        // Only 200 to 299 counts as success. A 404, for example, still returns the body, with
        // success false and an error text from HttpStatusMessages.describe using the http_ prefix.
        if (response.code() >= 200 && response.code() < 300) {
            String successString = WebRequestDispatcher.buildResult(
                    true, status, resultBody, requestName, null
            );
            if (context != null && !TextUtils.isEmpty(requestName)) {
                context.put("hybrid_web_request_" + requestName, successString);
            }
            WebRequestDispatcher.deliver(bridge, callbackid, successString);
        } else {
            String failString = WebRequestDispatcher.buildResult(
                    false, status, resultBody, requestName,
                    HttpStatusMessages.describe(status, "http_"));
            if (context != null && !TextUtils.isEmpty(requestName)) {
                context.put("hybrid_web_request_" + requestName, failString);
            }
            WebRequestDispatcher.deliver(bridge, callbackid, failString);
        }
    }
}
