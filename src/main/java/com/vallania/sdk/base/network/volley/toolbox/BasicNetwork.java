/*
 * Sends a request once through the HTTP stack, copies the answer's headers and body into a
 * NetworkResponse, and then sorts the status code: redirect, auth and server codes become their
 * own VolleyError subclasses, any other code outside 200–299 becomes a plain VolleyError, and only
 * a 2xx response is returned. A SocketTimeoutException becomes a TimeoutError, and any other
 * IOException becomes a VolleyError wrapping it. Nothing is retried here.
 */
package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.HttpHeader;
import com.vallania.sdk.base.network.volley.AuthFailureError;
import com.vallania.sdk.base.network.volley.Network;
import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.RedirectError;
import com.vallania.sdk.base.network.volley.Request;
import com.vallania.sdk.base.network.volley.ServerError;
import com.vallania.sdk.base.network.volley.TimeoutError;
import com.vallania.sdk.base.network.volley.VolleyError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Performs a request once through an HTTP stack and turns the answer into a
 * {@link NetworkResponse}, or into the error of its kind.
 */
public class BasicNetwork implements Network {
    private final BaseHttpStack stack;

    public BasicNetwork(BaseHttpStack stack) {
        this.stack = stack;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // The start time is used only to record how long a timed-out attempt ran.
        long start = System.currentTimeMillis();
        HttpResponse httpResponse;
        try {
            // No extra headers are added; executeRequest copies this empty map before handing it
            // to the stack.
            httpResponse = stack.executeRequest(request, new HashMap<String, String>());
        } catch (SocketTimeoutException e) {
            TimeoutError error = new TimeoutError();
            error.networkTimeMs = System.currentTimeMillis() - start;
            throw error;
        } catch (IOException e) {
            throw new VolleyError(e);
        }
        // Case-insensitive ordering lets a lookup such as "Content-Type" match any casing the
        // server used; when a header name repeats, the last value put wins.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (HttpHeader header : httpResponse.headers) {
            headers.put(header.name, header.value);
        }
        byte[] data;
        try {
            // Bytes the stack already read are used first, then the stream is read to its end, and
            // with neither the body is an empty array, for example for a 204.
            data = httpResponse.contentBytes != null ? httpResponse.contentBytes
                    : httpResponse.content != null ? HurlStack.readAll(httpResponse.content) : new byte[0];
        } catch (IOException e) {
            throw new VolleyError(e);
        }
        int statusCode = httpResponse.statusCode;
        NetworkResponse networkResponse = new NetworkResponse(statusCode, data, headers, statusCode == 304);
        // The checks run in this order, so 503 gives ServerError, 404 falls through to the plain
        // VolleyError, and 304, though flagged as not modified, also ends there because it is
        // outside 200–299.
        if (statusCode == 301 || statusCode == 302 || statusCode == 307 || statusCode == 308) {
            throw new RedirectError(networkResponse);
        }
        if (statusCode == 401 || statusCode == 403) {
            throw new AuthFailureError(networkResponse);
        }
        if (statusCode >= 500) {
            throw new ServerError(networkResponse);
        }
        if (statusCode < 200 || statusCode > 299) {
            throw new VolleyError(networkResponse);
        }
        return networkResponse;
    }
}
