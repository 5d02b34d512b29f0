package com.vallania.sdk.base.network;

import com.vallania.sdk.base.network.volley.NetworkResponse;
import com.vallania.sdk.base.network.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the body of a network response with the charset of its Content-Type, UTF-8 when none
 * is named or the named one is unknown.
 */
public class ResponseBodyReader {

    public static String read(NetworkResponse response) {
        Charset charset;
        try {
            charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (Exception e) {
            charset = StandardCharsets.UTF_8;
        }
        return response.data == null ? "" : new String(response.data, charset);
    }

    public static String readBody(NetworkResponse response) {
        return read(response);
    }

    public static String parseString(NetworkResponse response) {
        return read(response);
    }
}
