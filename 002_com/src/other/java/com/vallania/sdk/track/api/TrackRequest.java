/*
 * Sends one tracking report and turns the raw network reply into a Response. The constructor
 * passes the context, request parameters and listener to DravivanRequest, then sets a retry policy
 * whose timeout comes from the AdFlowConfig metrics request timeout. parseNetworkResponse wraps
 * the reply in a TrackResponse, which keeps only the status code, and attaches the cache entry
 * read from the response headers.
 */
package com.vallania.sdk.track.api;

import android.content.Context;

import com.vallania.sdk.base.common.paramter.RequestParams;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.NetworkError;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.DefaultRetryPolicy;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;
import com.vallania.sdk.flow.config.AdFlowConfig;

/**
 * 跟踪数据的上报请求
 */
public final class TrackRequest extends DravivanRequest {

    /**
     * TrackRequest构造函数
     *
     * @param context       上下文
     * @param trackRequestParam 请求连接及参数
     * @param listener      请求回调
     */
    public TrackRequest(Context context,
                        RequestParams trackRequestParam, 
                        ReportListener listener) {
        super(context, trackRequestParam, listener);
        setRetryPolicy(new DefaultRetryPolicy(AdFlowConfig.getInstance().getMetricsRequestTimeOut()));
    }

    /**
     * 解析响应，返回解析好的数据，解析失败时返回错误
     */
    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        TrackResponse trackResponse;
        try {
            trackResponse = new TrackResponse(response);
        } catch (Exception e) {
            NetworkError error;
            // A NetworkError thrown while building the TrackResponse is passed on as it is, and
            // any other exception is wrapped in a new NetworkError, so a failed Response always
            // carries that one error type.
            if (e instanceof NetworkError) {
                error = (NetworkError) e;
            } else {
                error = new NetworkError(e);
            }
            return new Response(error);
        }
        
        // Only reached when the TrackResponse was built, because a failed parse has already
        // returned above.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return new Response(trackResponse, cacheEntry);
    }
}
