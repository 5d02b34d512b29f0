/*
 * Handles tracker. It requires type and urls, parses urls as a JSON array that must hold at least
 * one non-empty entry, then calls callbacks.fireTracker and resolves with success. Each failed
 * check ends the call, so this method sends at most one reject.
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
 * 对应 tracker 方法名。
 * <p>
 * 校验 type / urls 必填字段，校验 urls 为合法 JSON 数组，
 * 委托 callbacks.fireTracker() 触发上报。
 */
public final class TrackerMethod extends HybridMethodHandler {

	@Override
	public final String getMethodName() {
		return "tracker";
	}

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		final String type = requireParam(message, jsInterface, "type");
		if (type == null) {
            return;
        }
        
        // A null from requireParam leaves jsonArray null. The check below treats that the same as
        // a parse failure, but without a 102 reject.
        final String urls = requireParam(message, jsInterface, "urls");
        JSONArray jsonArray;
        if (urls == null) {
            jsonArray = null;
        } else {
            try {
                jsonArray = new JSONArray(urls);
            } catch (Throwable e) {
            	jsonArray = null;
            	ErrorResponder.reject(
                		message,
                        jsInterface,
                        102,
                        "invalid json array field: " + "urls");
            }
        }
        if (jsonArray == null) {
            return;
        } else {
        	
            boolean isValid = false;
            // For example, ["", "x"] passes at index 1, while [] or [""] is rejected with 104.
            // Non-string entries are turned into text by optString, so [0] counts as valid.
            for(int i = 0; i < jsonArray.length(); ++i) {
                String url = jsonArray.optString(i);
                if (!TextUtils.isEmpty(url)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
            	ErrorResponder.reject(
                		message,
                        jsInterface,
                        104,
                        "urls has no valid url");
                return;
            } else {
                // type is trimmed before it is passed, and the array goes out as re-serialized
                // JSON with all its entries, empty ones included.
                callbacks.fireTracker(type.trim(), jsonArray.toString());
                ErrorResponder.resolve(message, jsInterface, "{\"success\":true}");
                return;
            }
        }
	}

}
