/*
 * Turns an HTTP bid response into a DravivanBidResponse. A 2xx body must be a JSON object holding
 * a bid_result object, whose request_id, ecpm and nurl are copied over; any other status, a
 * missing body or a missing bid_result is thrown as an error.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.NumberFormatter;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.json.JSONObject;

public final class BidResponseParser implements ResponseParser {
    @Override
    public final Object parseBidResponse(Response response) {
        try {
            int code = response.code();
            if (code >= 200 && code <= 299) {
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("DravivanBidHelper empty response body");
                }

                // Reads the whole body as a string; invalid JSON makes JSONObject throw a
                // JSONException, which is rethrown unchanged.
                String bidJson = body.string();
                JSONObject jsonObject = new JSONObject(bidJson);
                JSONObject bidResult = jsonObject.optJSONObject("bid_result");

                if (bidResult != null) {
                    DravivanBidResponse bidResponse = new DravivanBidResponse();

                    // A missing request_id or nurl becomes an empty string.
                    bidResponse.setRequestId(bidResult.optString("request_id"));
                    // A missing ecpm becomes 0, and the double is narrowed to float.
                    bidResponse.setEcpm((float) bidResult.optDouble("ecpm", 0.0D));
                    bidResponse.setNurl(bidResult.optString("nurl"));

                    return bidResponse;
                }

                throw new SdkNetworkError("not bid result in response",
                        SdkNetworkError.UNSPECIFIED);
            } else {
                // The status code is kept on the error and also written into its message.
                throw new SdkNetworkError(code, NumberFormatter.format(code, "DravivanBidHelper unexpected response code "),
                        SdkNetworkError.UNSPECIFIED);
            }
        } catch (Throwable e) {
            // Checked exceptions such as IOException leave this method without being wrapped.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
