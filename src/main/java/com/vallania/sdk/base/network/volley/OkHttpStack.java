/*
 * Turns a Volley-style request into a blocking OkHttp call and turns the OkHttp response into an
 * HttpResponse. performRequest derives a per-call client that carries the request's timeouts,
 * copies the request's headers and the extra headers, and maps the numeric method code to an HTTP
 * verb and body. It then runs the call on the current thread and groups the response headers by
 * name, ignoring case. getMediaType turns a content-type string into an OkHttp media type, or null
 * when the string cannot be parsed.
 */
package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.network.HttpHeader;
import com.vallania.sdk.base.network.RequestInterceptor;
import com.vallania.sdk.base.network.volley.toolbox.BaseHttpStack;
import com.vallania.sdk.base.network.volley.toolbox.HttpResponse;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Performs volley requests with the bundled OkHttp client.
 */
public class OkHttpStack extends BaseHttpStack {
    /**
     * Base client that every call derives from through newBuilder, so per-request timeouts are set
     * on a copy and never change this shared instance.
     */
    public final okhttp3.OkHttpClient client;

    /**
     * May be null; when set, it travels with each OkHttp request as a tag that interceptors can
     * read back with tag(RequestInterceptor.class).
     */
    public final RequestInterceptor requestInterceptor;


    public OkHttpStack(okhttp3.OkHttpClient client, RequestInterceptor requestInterceptor) {
        this.client = client;
        this.requestInterceptor = requestInterceptor;
    }

    /**
     * @param request        the request to perform.
     * @param additionalHeaders additional headers to be sent together with
     *                          {@link Request#getHeaders()}
     * @return the <code>HttpResponse</code>.
     */
    public final HttpResponse performRequest(Request request, HashMap<String, String> additionalHeaders) throws IOException {
        // The derived builder starts from the base client's settings; only the copy built below
        // gets the request timeouts.
        okhttp3.OkHttpClient.Builder clientBuilder = client.newBuilder();
        RequestTimeout timeout = request.getRequestTimeout();
        if (timeout != null) {
            // Timeout fields are read as milliseconds, so a value of 5000 gives a five-second
            // connect timeout.
            clientBuilder.connectTimeout(timeout.connectTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(timeout.readTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(timeout.writeTimeout, TimeUnit.MILLISECONDS);
        }
        okhttp3.OkHttpClient localHttpClient = clientBuilder.build();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request.getUrl());
        Map<String, String> requestHeaders = request.getHeaders();
        // addHeader appends rather than replaces, so a name present in both maps is sent twice,
        // with the request's own value first.
        for (String name: requestHeaders.keySet()) {
            String value = requestHeaders.get(name);
            builder.addHeader(name, value);
        }
        for (String name: additionalHeaders.keySet()) {
            String value = additionalHeaders.get(name);
            builder.addHeader(name, value);
        }
        byte[] body = null;
        String contentType = null;
        if(requestInterceptor != null) {
            // Attach the interceptor to the request as a tag keyed by its class.
            builder.tag(RequestInterceptor.class, requestInterceptor);
        }
        switch (request.getMethod()) {
            // When the post body is null, no method is set and the OkHttp builder keeps its
            // default GET.
            case -1: // deprecated GET or POST
                body = request.getPostBody();
                if(body != null) {
                    contentType = request.getPostBodyContentType();
                    builder.method("POST", RequestBody.create(getMediaType(contentType), body));
                }
                break;
            case 0: // GET
                builder.method("GET", null);
                break;
            case 1: // POST
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.method("POST", RequestBody.create(getMediaType(contentType), body));
                } else {
                    // OkHttp rejects POST, PUT and PATCH without a body, so a null body becomes an
                    // empty one with no media type.
                    builder.method("POST", RequestBody.create(null, new byte[0]));
                }
                break;
            case 2: // PUT
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.method("PUT", RequestBody.create(getMediaType(contentType), body));
                } else {
                    builder.method("PUT", RequestBody.create(null, new byte[0]));
                }
                break;
            case 3: // DELETE
                builder.delete();
                break;
            case 4: // HEAD
                builder.method("HEAD", null);
                break;
            case 5: // OPTIONS
                builder.method("OPTIONS", null);
                break;
            case 6: // TRACE
                builder.method("TRACE", null);
                break;
            case 7: // PATCH
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.method("PATCH", RequestBody.create(getMediaType(contentType), body));
                } else {
                    builder.method("PATCH", RequestBody.create(null, new byte[0]));
                }
                break;
            default:
                // Any code outside -1 to 7 fails here, before a call is built or sent.
                throw new IllegalStateException("Unknown method type.");
        }
        okhttp3.Request okRequest = builder.build();
        // Blocks until the response headers arrive; an IOException from the call goes straight to
        // the caller.
        okhttp3.Response okResponse = localHttpClient.newCall(okRequest).execute();

        ArrayList<HttpHeader> headers = new ArrayList<>();
        // Collect the distinct header names, ignoring case.
        okhttp3.Headers responseHeaders = okResponse.headers();
        // The case-insensitive set keeps the first spelling it sees, so "Set-Cookie" and
        // "set-cookie" count as one name. The values lookup below also ignores case, so both
        // values are listed under "Set-Cookie" and none is added twice.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int headerCount = responseHeaders.size();
        for (int index = 0; index < headerCount; index++) {
            names.add(responseHeaders.name(index));
        }
        for (String name : Collections.unmodifiableSet(names)) {
            for (String value : okResponse.headers().values(name)) {
                headers.add(new HttpHeader(name, value));
            }
        }

        ResponseBody responseBody = okResponse.body();
        if (responseBody == null) {
            // With no body, the response carries a length of -1 and no stream.
            return new HttpResponse(okResponse.code(), headers, -1, null);
        }
        try {
            // bytes() reads the whole body into memory and closes it.
            return new HttpResponse(okResponse.code(), headers, responseBody.bytes());
        } catch (IOException e) {
            // Fallback that hands over the body as a stream; contentLength is -1 when the length
            // is unknown.
            return new HttpResponse(okResponse.code(), headers, (int) responseBody.contentLength(), responseBody.source().inputStream());
        }

    }

    /**
     * Malformed content types such as "text" make MediaType.get throw. Returning null sends the
     * body without a media type instead of failing the request.
     */
    private static okhttp3.MediaType getMediaType(String contentType) {
        try {
            return okhttp3.MediaType.get(contentType);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
