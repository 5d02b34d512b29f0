package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.network.Header;
import com.vallania.sdk.base.network.RequestInterceptor;
import com.vallania.sdk.base.network.volley.toolbox.HttpResponse;
import com.vallania.sdk.okhttp3.e0;
import com.vallania.sdk.okhttp3.g0;
import com.vallania.sdk.okhttp3.i0;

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
public final class OkHttpStack {
    public final com.vallania.sdk.okhttp3.z client;

    public final RequestInterceptor requestInterceptor;


    public OkHttpStack(com.vallania.sdk.okhttp3.z client, RequestInterceptor requestInterceptor) {
        this.client = client;
        this.requestInterceptor = requestInterceptor;
    }

    /**
     * @param request        the request to perform.
     * @param additionalHeaders additional headers to be sent together with
     *                          {@link Request#getHeaders()}
     * @return the <code>HttpResponse</code>.
     */
    public final HttpResponse performRequest(Request request, HashMap<String, String> additionalHeaders)  {
        com.vallania.sdk.okhttp3.y clientBuilder = new com.vallania.sdk.okhttp3.y(client);
        RequestTimeout timeout = request.getRequestTimeout();
        // Timeout values are taken as milliseconds. A null RequestTimeout leaves the three fields
        // untouched.
        if (timeout != null) {
            clientBuilder.u = com.vallania.sdk.okhttp3.internal.d.a(timeout.connectTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.v = com.vallania.sdk.okhttp3.internal.d.a(timeout.readTimeout, TimeUnit.MILLISECONDS);
            clientBuilder.w = com.vallania.sdk.okhttp3.internal.d.a(timeout.writeTimeout, TimeUnit.MILLISECONDS);
        }
        com.vallania.sdk.okhttp3.z localHttpClient = new com.vallania.sdk.okhttp3.z(clientBuilder);
        com.vallania.sdk.okhttp3.c0 builder = new com.vallania.sdk.okhttp3.c0();
        builder.a(request.getUrl());
        Map<String, String> requestHeaders = request.getHeaders();
        // getHeaders and additionalHeaders must be non-null, or keySet throws. Request headers go
        // in before additionalHeaders.
        for (String name: requestHeaders.keySet()) {
            String value = requestHeaders.get(name);
            com.vallania.sdk.okhttp3.r headersBuilder = builder.c;
            com.vallania.sdk.okhttp3.s.a(name);
            com.vallania.sdk.okhttp3.s.a(value, name);
            headersBuilder.a(name, value);
        }
        for (String name: additionalHeaders.keySet()) {
            String value = additionalHeaders.get(name);
            com.vallania.sdk.okhttp3.r headersBuilder = builder.c;
            com.vallania.sdk.okhttp3.s.a(name);
            com.vallania.sdk.okhttp3.s.a(value, name);
            headersBuilder.a(name, value);
        }
        byte[] body = null;
        String contentType = null;
        if(requestInterceptor != null) {
            // Attach the interceptor to the request as a tag keyed by its class.
            if (builder.e_2.isEmpty()) {
                builder.e_2 = new LinkedHashMap<>();
            }
            builder.e_2.put(RequestInterceptor.class, RequestInterceptor.class.cast(requestInterceptor));
        }
        switch (request.getMethod()) {
            // Only this branch reads getPostBody. With no post body, no method is set here at all.
            case -1: // deprecated GET or POST
                body = request.getPostBody();
                if(body != null) {
                    contentType = request.getPostBodyContentType();
                    builder.a("POST", e0.a(getMediaType(contentType), body));
                }
                break;
            case 0: // GET
                builder.a("GET", (e0) null);
                break;
            // POST, PUT and PATCH are still sent when getBody is null, passing a null body.
            case 1: // POST
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.a("POST", e0.a(getMediaType(contentType), body));
                } else {
                    builder.a("POST", (e0) null);
                }
                break;
            case 2: // PUT
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.a("PUT", e0.a(getMediaType(contentType), body));
                } else {
                    builder.a("PUT", (e0) null);
                }
                break;
            case 3: // DELETE
                // DELETE never reads getBody.
                builder.a("DELETE", com.vallania.sdk.okhttp3.internal.d.e_2);
                break;
            case 4: // HEAD
                builder.a("HEAD", (e0) null);
                break;
            case 5: // OPTIONS
                builder.a("OPTIONS", (e0) null);
                break;
            case 6: // TRACE
                builder.a("TRACE", (e0) null);
                break;
            case 7: // PATCH
                body = request.getBody();
                if(body != null) {
                    contentType = request.getBodyContentType();
                    builder.a("PATCH", e0.a(getMediaType(contentType), body));
                } else {
                    builder.a("PATCH", (e0) null);
                }
                break;
            // Codes outside -1..7 fail here, before any connection is attempted.
            default:
                throw new IllegalStateException("Unknown method type.");
        }
        com.vallania.sdk.okhttp3.d0 okRequest = builder.a();
        com.vallania.sdk.okhttp3.b0 call = new com.vallania.sdk.okhttp3.b0(localHttpClient, okRequest);
        call.b = new com.vallania.sdk.okhttp3.internal.connection.o(localHttpClient, call);

        g0 okResponse = call.a();

        ArrayList<Header> headers = new ArrayList<>();
        // Collect the distinct header names, ignoring case.
        com.vallania.sdk.okhttp3.s responseHeaders = okResponse.f;
        // Names that differ only in case, such as "Set-Cookie" and "set-cookie", collapse into one
        // entry spelled as first seen. Each name then gets a single value lookup.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Names sit at even indices. For example, a length of 6 gives 3 names at 0, 2 and 4.
        int headerCount = responseHeaders.a.length / 2;
        for (int index = 0; index < headerCount; index++) {
            names.add(responseHeaders.a[index * 2]);
        }
        for (String name : Collections.unmodifiableSet(names)) {
            for (String value : (List<String>) okResponse.f.c(name)) {
                headers.add(new Header(name, value));
            }
        }

        i0 responseBody = okResponse.g;
        if (responseBody == null) {
            // With no body, the content length is -1 and the content is null.
            return new HttpResponse(okResponse.c, headers, -1, null);
        }
        try {
            return new HttpResponse(okResponse.c, headers, responseBody.d());
        } catch (IOException e) {
            // Fallback after an IOException. The long length is narrowed to int, so values above
            // Integer.MAX_VALUE wrap.
            return new HttpResponse(okResponse.c, headers, (int) responseBody.e(), responseBody.f().c());
        }

    }

    /**
     * A content type that fails to parse gives null instead of throwing, so the request still goes
     * out.
     */
    private static com.vallania.sdk.okhttp3.w getMediaType(String contentType) {
        try {
            return com.vallania.sdk.okhttp3.w.a(contentType);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
