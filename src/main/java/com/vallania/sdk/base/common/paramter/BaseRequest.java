/*
 * Holds an HTTP request as a method code, a URL and three mutable maps for query, body and
 * headers, filled through chained add calls that each return this request. The constructor creates
 * the maps and then calls the overridable prepareCommon, so subclasses add their defaults during
 * construction, before their own constructors run. getFullUrl and getStringBody then render the
 * query into the URL and the body as JSON.
 */
package com.vallania.sdk.base.common.paramter;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    public final int method;
    public String url;
    public final HashMap query;
    public final HashMap body;
    public final HashMap headers;

    public BaseRequest(int method, String url) {
        this.method = method;
        this.url = url;
        this.query = new HashMap();
        this.body = new HashMap();
        this.headers = new HashMap();
        // The maps are created before this call because prepareCommon overrides write into them,
        // and subclass fields are not yet initialized at this point.
        prepareCommon();
    }

    public void prepareCommon() {
    }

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
     * Query pairs are appended in HashMap iteration order, URL-encoded. For
     * example, "base" with v=3 and plat=1 gives "base?v=3&plat=1" or "base?plat=1&v=3". An empty
     * query returns the URL unchanged.
     */
    public String getFullUrl() {
        StringBuilder urlBuilder = new StringBuilder(url);
        if (query.size() >= 0) {
            boolean isFirstParam = true;
            for (String key : (Set<String>) query.keySet()) {
                if (isFirstParam) {
                    urlBuilder.append("?");
                } else {
                    urlBuilder.append("&");
                }
                isFirstParam = false;
                urlBuilder.append(Uri.encode(key))
                        .append("=")
                        .append(Uri.encode(String.valueOf(query.get(key))));
            }
        }

        return urlBuilder.toString();
    }

    public Map<String, Object> getQuery() {
        return this.query;
    }

    public Map<String, Object> getBody() {
        return this.body;
    }

    /**
     * Serializes the body map with JSONObject; if that throws, an empty JSON object is returned
     * instead of propagating the error.
     */
    public String getStringBody() {
        try {
            JSONObject bodyObject = new JSONObject(body);
            return bodyObject.toString();
        } catch (Exception ex) {
            return "{}";
        }
    }

    public Map<String, Object> getHeaders(){
        return this.headers;
    }

    public BaseRequest addQuery(String key, Object o) {
        query.put(key, o);
        return this;
    }

    /**
     * A later put with the same key replaces the earlier value, so repeated calls keep only the
     * last one.
     */
    public BaseRequest addBody(String key, Object o) {
        body.put(key, o);
        return this;
    }

    /**
     * A null map adds nothing; each entry goes through addBody(key, value), so existing keys are
     * overwritten.
     */
    public BaseRequest addBody(Map<String, Object> jsonObject) {
        if (jsonObject == null) {
            return this;
        }
        for (String key : jsonObject.keySet()) {
            addBody(key, jsonObject.get(key));
        }

        return this;
    }

    /**
     * Values are copied as strings via getString, so a number 5 becomes "5" and nested objects
     * become their JSON text; a key whose lookup throws JSONException is skipped.
     */
    public BaseRequest addBody(JSONObject jsonObject) {
        if (jsonObject == null) {
            return this;
        }
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                addBody(key, jsonObject.getString(key));
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public BaseRequest addHeader(String key, Object o) {
        headers.put(key, o);
        return this;
    }
}
