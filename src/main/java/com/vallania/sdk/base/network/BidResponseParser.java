/*
 * Turns an OkHttp bid response into a DravivanBidResponse. A 2xx body is parsed as JSON and its
 * bid_result object is read; any other outcome throws.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.HttpStatusMessages;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Parser for HTTP response from the bid request
 */
public final class BidResponseParser implements ResponseParser {

    @Override
    @SneakyThrows
    public final Object parse(Response response) {
        int code = response.code();
        // Non-2xx statuses throw UNSPECIFIED with the status stored.
        if (code >= 200 && code <= 299) {
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("DravivanBidHelper empty response body");
            }
            final String jsonString = body.string();
            final JSONObject json = new JSONObject(jsonString);
            final JSONObject bidResultJson = json.optJSONObject("bid_result");
            if (bidResultJson != null) {
                final DravivanBidResponse bidResponse = new DravivanBidResponse();
                bidResponse.setRequestId(bidResultJson.optString("request_id"));
                // A missing ecpm gives 0, and missing request_id or nurl give "".
                bidResponse.setEcpm((float) bidResultJson.optDouble("ecpm", 0));
                bidResponse.setNurl(bidResultJson.optString("nurl"));
                return bidResponse;
            }
            // A 2xx body with no bid_result object counts as a failure.
            throw new AdLoadError("not bid result in response", AdLoadError.UNSPECIFIED);
        }
        throw new AdLoadError(code, HttpStatusMessages.format(code, "DravivanBidHelper unexpected response code "));
    }
}
