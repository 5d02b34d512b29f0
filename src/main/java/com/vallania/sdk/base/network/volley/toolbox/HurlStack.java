/*
 * Performs one request over HttpURLConnection: it opens the URL, applies timeouts, headers and the
 * method, writes a body if there is one, then gathers the status, every response header and the
 * whole body into an HttpResponse. Within the try block the connection is disconnected before
 * returning or rethrowing an IOException.
 */
package com.vallania.sdk.base.network.volley.toolbox;

import com.vallania.sdk.base.network.HttpHeader;
import com.vallania.sdk.base.network.volley.Request;
import com.vallania.sdk.base.network.volley.RequestTimeout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP stack on {@link HttpURLConnection}.
 */
public class HurlStack extends BaseHttpStack {

    @Override
    public HttpResponse performRequest(Request request, HashMap<String, String> additionalHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        // Redirects follow HttpURLConnection's process-wide default; when they are not followed,
        // the 3xx answer reaches BasicNetwork and becomes a RedirectError.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        RequestTimeout timeout = request.getRequestTimeout();
        // Without a RequestTimeout the connection keeps its own defaults; the long values are cast
        // to int, and the write timeout is not applied.
        if (timeout != null) {
            connection.setConnectTimeout((int) timeout.connectTimeout);
            connection.setReadTimeout((int) timeout.readTimeout);
        }
        Map<String, String> headers = new HashMap<>();
        headers.putAll(request.getHeaders());
        // Extra headers go in last, so they replace a request header with exactly the same key.
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = null;
        switch (request.getMethod()) {
            // Code -1 picks the method from the post body: POST when there is one, GET otherwise.
            case -1:
                body = request.getPostBody();
                connection.setRequestMethod(body != null ? "POST" : "GET");
                break;
            case 0: connection.setRequestMethod("GET"); break;
            case 1: connection.setRequestMethod("POST"); body = request.getBody(); break;
            case 2: connection.setRequestMethod("PUT"); body = request.getBody(); break;
            case 3: connection.setRequestMethod("DELETE"); break;
            case 4: connection.setRequestMethod("HEAD"); break;
            case 5: connection.setRequestMethod("OPTIONS"); break;
            case 6: connection.setRequestMethod("TRACE"); break;
            case 7: connection.setRequestMethod("PATCH"); body = request.getBody(); break;
            // A method code outside -1 to 7 throws before anything is sent.
            default: throw new IllegalStateException("Unknown method type.");
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // Content-Type is set only along with a body, replacing any header of that name
                // set above.
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int responseCode = connection.getResponseCode();
            // -1 means the answer could not be read as HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            List<HttpHeader> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped; each value of a repeated
                // header becomes its own HttpHeader.
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        responseHeaders.add(new HttpHeader(entry.getKey(), value));
                    }
                }
            }
            // HEAD, 1xx, 204 and 304 answers carry no body, so nothing is read and BasicNetwork
            // later sees an empty array.
            if (request.getMethod() == 4 || (100 <= responseCode && responseCode < 200) || responseCode == 204 || responseCode == 304) {
                connection.disconnect();
                return new HttpResponse(responseCode, responseHeaders);
            }
            InputStream in;
            // getInputStream throws for error statuses such as 404, so the error stream supplies
            // that body; when it is null the body is empty.
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            byte[] data = in == null ? new byte[0] : readAll(in);
            connection.disconnect();
            return new HttpResponse(responseCode, responseHeaders, data);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it on return or failure;
     * BasicNetwork also uses it for streamed bodies.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
