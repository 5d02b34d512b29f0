/*
 * Value holder for a tracking URL with its vendor and params, serialized as a JSON array of
 * objects.
 */
package com.vallania.sdk.base.network.bean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingEntry {

    public final String url;

    public final String vendor;

    public final String params;

    public TrackingEntry(String url, String vendor, String params) {
        this.url = url;
        this.vendor = vendor;
        this.params = params;
    }

    public static String toJsonString(List<TrackingEntry> list) {
        // A null list gives an empty string and an empty list gives []; a null element makes the
        // loop throw, so the whole result falls back to an empty string.
        if(list == null) {
            return "";
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < list.size(); ++i) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", list.get(i).url);
                    jsonObject.put("vendor", list.get(i).vendor);
                    jsonObject.put("params", list.get(i).params);
                    jsonArray.put(jsonObject);
                }
                return jsonArray.toString();
            } catch (Exception e) {
              return "";
            }
        }
    }
}
