/*
 * Handles the bridge call named download. It requires a resourceList parameter holding a JSON
 * array with at least one non-empty entry, then hands the re-serialized array and the message's
 * callbackid to callbacks.download. Validation stops at the first failure, and this handler sends
 * no resolve of its own on success.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge.method_impl;

import android.text.TextUtils;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeMessage;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ErrorResponder;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridgeCallbacks;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridMethodHandler;

import org.json.JSONArray;

/**
 * 对应 download 方法名。
 * <p>
 * 校验 resourceList 为合法 JSON 数组且至少包含一个非空 url，
 * 委托 callbacks.download() 处理。
 */
public final class DownloadMethod extends HybridMethodHandler {
	
	@Override
	public final void handle(final HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
        // A null result ends the call here, and this method sends no reply of its own.
        final String param = requireParam(message, jsInterface, "resourceList");
        if (param == null) {
            return;
        } else {
            JSONArray resourceArray;
            try {
                // A parse failure rejects with code 102 and leaves resourceArray null, so the next
                // check returns.
                resourceArray = new JSONArray(param);
            } catch (Throwable e) {
            	ErrorResponder.reject(
            			message,
                        jsInterface,
                        102,
                        "invalid json array field: " + "resourceList");
            	resourceArray = null;
            }
            if (resourceArray == null) {
                return;
            } else {
            	boolean isValid = false;
                // One non-empty entry is enough. For example, [""," "] passes because " " has
                // length 1, while [] and [""] are rejected with 104.
                for (int i = 0; i < resourceArray.length(); i++) {
                    String element = resourceArray.optString(i);
                    if (!TextUtils.isEmpty(element)) {
                        isValid = true;
                        break;
                    }
                }
                if (!isValid) {
                	ErrorResponder.reject(
                			message,
                            jsInterface,
                            104,
                            "resourceList has no valid url");
                    return;
                } else {
                    // Passes toString() of the parsed array, so every entry goes through, empty
                    // ones included. callbackid is forwarded as params.get returns it, even when
                    // absent.
                    callbacks.download(jsInterface, resourceArray.toString(), message.params.get("callbackid"));
                    return;
                }
            }
        }
    }

	@Override
	public final String getMethodName() {
		return "download";
	}
}
