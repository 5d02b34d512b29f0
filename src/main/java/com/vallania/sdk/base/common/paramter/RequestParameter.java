/*
 * Holds one HTTP request's method, URL, query, body and header maps, and turns them into a full
 * URL and a JSON body string. The constructor creates the maps and then calls the overridable
 * prepareCommon, so subclass defaults are filled before the subclass constructor bodies run. Later
 * add calls put into the same maps and replace any value under an existing key.
 */
package com.vallania.sdk.base.common.paramter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParameter {

    public final int method;

    public String url;

    public final HashMap<String, Object> query;

    public final HashMap<String, Object> body;

    public final HashMap<String, Object> headers;

    public RequestParameter(int method, String url) {
        this.method = method;
        this.url = url;
        this.query = new HashMap<>();
        this.body = new HashMap<>();
        this.headers = new HashMap<>();
        // This call comes last so that the maps already exist when a subclass override puts values
        // into them.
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

    public void setUrl(String url){
       this.url = url;
    }

    public String getFullUrl() {
        try {
            StringBuilder fullUrl = new StringBuilder(url);
            if (query.size() >= 0) {
                // the first parameter is introduced with '?', the others with '&'
                boolean first = true;
                for (String key : query.keySet()) {
                    if (first) {
                        fullUrl.append("?");
                    } else {
                        fullUrl.append("&");
                    }
                    fullUrl.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(query.get(key)), "UTF-8"));
                    first = false;
                }
            }
            return fullUrl.toString();
        } catch (Exception e) {
            return url;
        }
    }

    public Map<String, Object> getQuery() {
        return query;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    /**
     * Serialises the body through JSONObject. If that throws, the string of an empty JSON object
     * is returned.
     */
    public String getStringBody() {
        try {
            JSONObject json = new JSONObject(body);
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    /**
     * Returns this so calls can be chained. A repeated key replaces the earlier value.
     */
    public RequestParameter addQuery(String key, Object value) {
        try {
            this.query.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    public RequestParameter addBody(String key, Object value) {
        try {
            this.body.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }


    /**
     * A null map leaves the body unchanged. Each entry goes through the single-key addBody, so
     * keys that already exist are replaced.
     */
    public RequestParameter addBody(Map<String, Object> bodyVal) {
        if(bodyVal == null) return this;
        try {
            Set<String> set = bodyVal.keySet();
            for (String key : set) {
                addBody(key,bodyVal.get(key));
            }
        } catch (Exception e) {
        }
        return this;
    }
    /**
     * Each value is stored as the string that getString gives, so an entry w with the number 320
     * is put as the text "320".
     */
    public RequestParameter addBody(JSONObject bodyVal) {
        if(bodyVal == null) return this;
        try {
            Iterator<String> iterator = bodyVal.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                try {
                    addBody(key,bodyVal.getString(key));
                } catch (JSONException e) {
                    // keys whose value cannot be read as a string are skipped
                }
            }

        } catch (Exception e) {
        }
        return this;
    }


    /**
     * Unlike the other add methods, this put is not wrapped in a try, and it also returns this for
     * chaining.
     */
    public RequestParameter addHeader(String key, Object value) {
        this.headers.put(key, value);
        return this;
    }
}
