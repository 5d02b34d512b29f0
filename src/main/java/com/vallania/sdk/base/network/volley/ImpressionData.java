package com.vallania.sdk.base.network.volley;

import org.json.JSONObject;

/**
 * The request timeouts ({@link TimeoutConfig}) of one API group of the settings, with their JSON form.
 */
public class ImpressionData extends TimeoutConfig {
    public ImpressionData(long connectTimeout, long readTimeout, long writeTimeout) {
        super(connectTimeout, readTimeout, writeTimeout);
    }

    public ImpressionData(JSONObject json) {
        super(json);
    }

    public static ImpressionData fromJson(JSONObject json) {
        return new ImpressionData(json);
    }

    /**
     * Null for a null item.
     */
    public static String toJsonString(ImpressionData item) {
        if (item == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("connectTimeout", item.connectTimeout);
            json.put("readTimeout", item.readTimeout);
            json.put("writeTimeout", item.writeTimeout);
        } catch (Exception e) {
            return null;
        }
        return json.toString();
    }
}
