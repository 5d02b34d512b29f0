/*
 * A Volley request whose reply is reduced to a DravivanBidResponse for the bid flow.
 * parseNetworkResponse reads the body through ResponseBodyReader, finds the bid_result object and
 * copies request_id, ecpm and nurl into the response. The parsed value and the cache entry built
 * from the headers form a success Response, which DravivanRequest forwards to its listener's
 * onSuccessResponse.
 */
package com.vallania.sdk.base.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.paramter.BaseAdParameter;
import com.vallania.sdk.base.network.volley.Cache;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.Response;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * Parses the "bid_result" object of the JSON reply into a DravivanBidResponse.
 */
public class DravivanBidRequest extends DravivanRequest<DravivanBidResponse> {
    public DravivanBidRequest(@NonNull Context context, @NonNull BaseAdParameter parameter,
                             @Nullable Listener<DravivanBidResponse> listener) {
        super(context, parameter, listener);
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            String response = new String(networkResponse.data);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "response = " + response);
            response = ResponseBodyReader.readBody(networkResponse);
            JSONObject object = new JSONObject(response);
            // A reply with no bid_result object is treated as an error, not as an empty bid.
            JSONObject jsonObject = object.optJSONObject("bid_result");
            if (jsonObject == null) {
                AdLoadError adLoadError = new AdLoadError("not bid result in response", AdLoadError.UNSPECIFIED);
                return Response.error(adLoadError);
            }
            
            DravivanBidResponse dravivanBidResponse = new DravivanBidResponse();
            dravivanBidResponse.setRequestId(jsonObject.optString("request_id"));
            // Missing fields do not cause failure: optString yields an empty string, and a missing
            // ecpm becomes 0.
            dravivanBidResponse.setEcpm((float) jsonObject.optDouble("ecpm", 0.0f));
            dravivanBidResponse.setNurl(jsonObject.optString("nurl"));
            
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(networkResponse);

            return Response.success(dravivanBidResponse, cacheEntry);

        } catch (Exception e) {
            if (e instanceof AdLoadError){
                AdLoadError adLoadError = (AdLoadError) e;
                return Response.error(adLoadError);
            }
            AdLoadError adLoadError = new AdLoadError(e, AdLoadError.UNSPECIFIED);
            return Response.error(adLoadError);
        }
    }
}
