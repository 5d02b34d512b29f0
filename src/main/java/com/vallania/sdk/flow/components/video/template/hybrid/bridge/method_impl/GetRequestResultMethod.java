/*
 * Handles getRequestResult by requiring callbackid and then cacheKey, then querying
 * callbacks.getRequestResult with both. Nothing is resolved here.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * 对应 getRequestResult 方法名。
 * <p>
 * 依次校验 callbackid / cacheKey 为非空，委托 callbacks.getRequestResult() 查询结果。
 */
public final class GetRequestResultMethod extends HybridMethodHandler {

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		String[] validatedParams = null;
        final String[] requiredFields = new String[] { "callbackid", "cacheKey" };
        String[] results = new String[requiredFields.length];
        // Checks the fields in array order and stops at the first null. A missing callbackid
        // therefore means cacheKey is never checked, and results is set to null to signal the
        // failure.
        for (int i = 0; i < requiredFields.length; i++) {
        	String value = requireParam(message, jsInterface, requiredFields[i]);
            results[i] = value;
            if (value == null) {
                results = null;
                break;
            }
        }
        validatedParams = results;
        if (validatedParams == null) {
            return;
        } else {
            // Index 1 holds cacheKey and index 0 holds callbackid, so the callback receives them
            // in the reverse of the array order.
            callbacks.getRequestResult(jsInterface, validatedParams[1], validatedParams[0]);
            return;
        }
	}

	@Override
	public final String getMethodName() {
		return "getRequestResult";
	}

}
