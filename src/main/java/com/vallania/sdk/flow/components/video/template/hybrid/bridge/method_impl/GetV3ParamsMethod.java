/*
 * Handles getV3Params. Once callbackid is present, it fetches a string from callbacks.getV3Params
 * and resolves the call with it directly.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

/**
 * 对应 getV3Params 方法名。
 * <p>
 * 校验 callbackid 参数，通过 callbacks.getV3Params() 获取 V3 参数 JSON 字符串，
 * 直接 resolve 返回。
 */
public final class GetV3ParamsMethod extends HybridMethodHandler {

	@Override
	public final String getMethodName() {
		return "getV3Params";
	}

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		String responseJSON = null;
		// The callbackid value only gates the call; it is not used after this check.
		String callbackId = requireParam(message, jsInterface, "callbackid");
        if (callbackId == null) {
            return;
        }
        // A null result is replaced by "{}" so the call still resolves with an empty object. A
        // non-null string is forwarded as is, with no JSON check.
        String param = callbacks.getV3Params();
        if (param != null) {
        	responseJSON = param;
        } else {
        	responseJSON = "{}";
        }
		
        ErrorResponder.resolve(
        		message,
                jsInterface,
                responseJSON
        );
	}

}
