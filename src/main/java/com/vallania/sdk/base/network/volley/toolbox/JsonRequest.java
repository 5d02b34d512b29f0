/*
 * Base for requests that send a JSON string as a UTF-8 body and hand the parsed result to an
 * optional listener; subclasses supply the rest of the request.
 */
package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.volley.Request;
import com.vallania.sdk.base.network.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A request whose body is a JSON string; the parsed result goes to the listener.
 */
public abstract class JsonRequest<T> extends Request<T> {
    /**
     * HurlStack sends this as Content-Type only when getBody returns bytes.
     */
    protected static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Response.Listener<T> listener;
    private final String requestBody;

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    public void deliverResponse(T response) {
        // With no listener a successful result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // A null body string gives null, so HurlStack writes no body and sets no Content-Type.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
