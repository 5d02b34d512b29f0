/*
 * Handles getRequest by checking type, cacheKey, url and the optional params in that order, then
 * starting the request through callbacks.getRequest once all pass. Each failed check sends one
 * reject and returns, so a call yields at most one rejection from this method and later fields are
 * not looked at. The type is normalized to upper case before it is passed on. No resolve is sent
 * here; the callbackid is handed to the callback instead.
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
 * 对应 getRequest 方法名。
 * <p>
 * 校验 type / cacheKey / url 必填字段，校验 params 字段为合法 JSON 对象，
 * 委托 callbacks.getRequest() 启动网络请求。
 */
public final class GetRequestMethod extends HybridMethodHandler {

	/**
	 * Accepted values for the type parameter, matched ignoring case.
	 */
	public static final String[] httpMethods = new String[] { "get", "post" };
	
	@Override
	public final String getMethodName() {
		return "getRequest";
	}

	@Override
	public final void handle(HybridBridgeCallbacks callbacks, BridgeMessage message, HybridJsBridge jsInterface) {
		String type = requireParam(message, jsInterface, "type");
        if (type != null) {
            // Trims and lower-cases the value before matching, then upper-cases the result. So "
            // Post " becomes "post" and is passed on as "POST", while "put" is rejected with 104.
            String inputLower = type.trim().toLowerCase();
            boolean match = false;
            for (String method : httpMethods) {
                if (method.equalsIgnoreCase(inputLower)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                type = inputLower.toUpperCase();
            } else {
            	ErrorResponder.reject(
                        message,
                        jsInterface,
                        104,
                        "invalid field: type"
                );
                type = null;
            }
        }
        if (type == null) {
            return;
        } else {
        	
        	// cacheKey and url are read straight from params rather than through requireParam, and
        	// an empty string counts as missing.
        	String cacheKeyParam = message.params.get("cacheKey");
            if (TextUtils.isEmpty(cacheKeyParam)) {
            	ErrorResponder.reject(
                        message,
                        jsInterface,
                        104,
                        "missing field: cacheKey"
                );
            	cacheKeyParam = null;
            }
            if (cacheKeyParam == null) {
                return;
            } else {
            	String urlParam = message.params.get("url");
            	if (TextUtils.isEmpty(urlParam)) {
            		ErrorResponder.reject(
                            message,
                            jsInterface,
                            104,
                            "missing field: url"
                    );
            		urlParam = null;
            	}
                if (urlParam == null) {
                    return;
                } else {
                	
                	String paramsJSON = message.params.get("params");
                    // params is optional. The parsed object only tests validity and is then
                    // discarded, so the raw string is what gets forwarded. A value such as "[1]"
                    // fails here with 102 because it is not a JSON object.
                    if (!TextUtils.isEmpty(paramsJSON)) {
                        try {
                            new JSONObject(paramsJSON);
                        } catch (Throwable e) {
                        	ErrorResponder.reject(
                        			message,
                                    jsInterface,
                                    102,
                                    "invalid json object field: " + "params");
                            return;
                        }
                    }
                    
                	String callbackId = message.params.get("callbackid");
                    // The argument order differs from the check order: cacheKey, url, normalized
                    // type, raw params (absent or empty when not sent), callbackid, then the
                    // bridge.
                    callbacks.getRequest(
                    		cacheKeyParam,
                    		urlParam,
                            type, 
                            message.params.get("params"),
                            callbackId,
                            jsInterface);
                    return;
                }
            }
        }
	}
}
