/*
 * Collects the parts of an HTTP request: a method code, a base URL that can be changed, and three
 * separate key-value maps for query, body and header parameters. Callers chain the add methods.
 * They then read the encoded full URL, the body as a JSON string, and the headers. The getters
 * return the live maps, so edits made through them change this builder.
 */
package com.vallania.sdk.base.common.paramter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    public final int method;
    public String url;

    public final HashMap<String, Object> queryParams;//query参数
    public final HashMap<String, Object> bodyParams;//body参数
    public final HashMap<String, Object> headerParams;//header参数

    public RequestBuilder(int method, String url) {
        this.method = method;
        this.url = url;

        queryParams = new HashMap<>();
        bodyParams = new HashMap<>();
        headerParams = new HashMap<>();

        // This hook runs after the three maps exist, so an override can add parameters. It runs
        // before any subclass field initializers.
        prepareCommon();
    }

    public void prepareCommon() { }

    public int getMethod() {
        return method;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Appends each query pair as key=value, with both parts UTF-8 URL-encoded. A ? goes before the
     * first pair and & between the rest, in HashMap iteration order. Example: url "/p" with {a="x
     * y"} gives "/p?a=x+y". An empty map leaves the URL unchanged, and any exception returns the
     * bare url.
     */
    public String getFullUrl(){
        try
        {
            StringBuilder builder = new StringBuilder(url);
            if (queryParams.size() >= 0){
                boolean isFirst = true;
                for (String key : queryParams.keySet()) {
                    if (isFirst) {
                        builder.append("?");
                        isFirst = false;
                    }else {
                        builder.append("&");
                    }
                    builder.append(URLEncoder.encode(key, "UTF-8"));
                    builder.append("=");
                    // String.valueOf turns a null value into the text "null" before encoding.
                    builder.append(URLEncoder.encode(String.valueOf(queryParams.get(key)), "UTF-8"));
                }
            }

            return builder.toString();
        }catch (Exception e){
            return url;
        }
    }

    public Map<String, Object> getQuery() {
        return queryParams;
    }

    public Map<String, Object> getBody() {
        return bodyParams;
    }

    /**
     * Any Throwable while serializing, for example from an unsupported value, falls back to "{}".
     */
    public String getStringBody() {
        try {
            return new JSONObject(bodyParams).toString();
        } catch (Throwable th) {
        }
        return "{}";
    }

    public Map<String, Object> getHeaders() {
        return headerParams;
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public RequestBuilder addQuery(String key, Object value) {
        try {
            queryParams.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public RequestBuilder addBody(String key, Object value) {
        try {
            bodyParams.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public RequestBuilder addBody(Map<String, Object> map) {
        if (map != null) {
            try {
                for (String key : map.keySet()) {
                    addBody(key, map.get(key));
                }
            } catch (Exception e) {
            }
        }
        return this;
    }

    /**
     * Each value is stored as the String that getString returns, not as its JSON type. A key whose
     * getString throws JSONException is skipped, and the remaining keys are still copied.
     */
    public RequestBuilder addBody(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        addBody(key, jsonObject.getString(key));
                    } catch (JSONException jsonException) {
                    }
                }
            } catch (Exception e) {
            }
        }
        return this;
    }

    /**
     * Unlike the other adders, this one has no try block.
     */
    public RequestBuilder addHeader(String key, Object value) {
        headerParams.put(key, value);
        return this;
    }

}
