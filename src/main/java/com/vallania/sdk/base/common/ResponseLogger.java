/*
 * Volley success listener that logs a JSONObject response under the tag RTAG; any other response
 * type fails the cast.
 */
package com.vallania.sdk.base.common;

import android.util.Log;

import org.json.JSONObject;

import com.vallania.sdk.base.network.volley.Response;

/**
 * 响应日志记录器
 */
public final class ResponseLogger implements Response.Listener {

	@Override
	public void onResponse(Object response) {
		JSONObject jSONObject = (JSONObject) response;
		Log.e("RTAG", "response"+jSONObject.toString());

	}
}
