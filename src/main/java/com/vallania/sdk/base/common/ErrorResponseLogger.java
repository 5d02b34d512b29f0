/*
 * Volley error listener that only writes the error's text to the Android error log under the tag
 * RTAG.
 */
package com.vallania.sdk.base.common;

import android.util.Log;

import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.base.network.volley.Response;

/**
 * 错误响应日志记录器
 */
public final class ErrorResponseLogger implements Response.ErrorListener {

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e("RTAG", "onErrorResponse"+error.toString());

	}

}
