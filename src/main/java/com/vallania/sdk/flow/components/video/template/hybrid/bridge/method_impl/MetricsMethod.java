/*
 * Handles metrics. It requires eventName, checks that data, if present, parses as a JSON object,
 * then calls callbacks.trackMetrics and resolves with success.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

import org.json.JSONObject;

/**
 * 对应 metrics 方法名。
 * <p>
 * 校验 eventName 必填字段，校验 data 可选字段为合法 JSON（如存在），
 * 委托 callbacks.trackMetrics() 发送指标，成功时 resolve。
 */
public final class MetricsMethod extends HybridMethodHandler {

	@Override
	public final String getMethodName() {
		return "metrics";
	}

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		// A null eventName ends the call without any reply from this method.
		final String eventName = requireParam(message, jsInterface, "eventName");
	    if (eventName == null) {
	        return;
	    }
	    String param = message.params.get("data");
	    // Empty or absent data skips validation. A value like "[]" is rejected with 102 because it
	    // is an array, not an object.
	    if (!TextUtils.isEmpty(param)) {
	        try {
	        	new JSONObject(param);
	        } catch (Throwable e) {
	        	ErrorResponder.reject(
	        			message,
	                    jsInterface,
	                    102,
	                    "invalid json object field: " + "data"
	            );
	            return;
	        }
	    }
	    // The raw data string is forwarded, not the parsed object, so it may be absent or empty
	    // here. The resolve runs only after trackMetrics returns.
	    callbacks.trackMetrics(eventName, message.params.get("data"));
	    ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
	}

}
