package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.volley.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP stack that performs one request and returns its raw answer.
 */
public abstract class BaseHttpStack {

    public abstract HttpResponse performRequest(Request request, HashMap<String, String> additionalHeaders) throws IOException;

    public HttpResponse executeRequest(Request request, Map<String, String> additionalHeaders) throws IOException {
        return performRequest(request, new HashMap<>(additionalHeaders));
    }
}
