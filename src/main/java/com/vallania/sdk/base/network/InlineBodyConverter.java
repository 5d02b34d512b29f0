/*
 * Turns an OkHttp response into an InlineApiResponse by parsing the body text, after rejecting a
 * non-2xx status as an AdLoadError carrying the code and a missing body as an IOException.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.HttpStatusMessages;
import okhttp3.Response;

import java.io.IOException;

public final class InlineBodyConverter implements ResponseParser {
    public InlineBodyConverter() {
    }

    @Override
    public Object parse(Response response) throws AdLoadError, IOException {
        // The range is inclusive, so 200 and 299 pass while 199, 300 or 404 throw.
        if (response.code() < 200 || response.code() > 299) {
            throw new AdLoadError(response.code(),
                    HttpStatusMessages.describe(response.code(), "InlineApi unexpected response code "));
        }
        if (response.body() == null) {
            throw new IOException("InlineApi empty response body");
        }
        return InlineApiResponse.parse(response.body().string());
    }
}
