/*
 * A tracking URL with its vendor and params strings, plus conversion to and from a JSON array of
 * objects with url, vendor and params keys.
 */
package com.vallania.sdk.base.network.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackUrl {
    public final String vendor;
    public final String url;
    public final String params;

    /**
     * The arguments come in the order url, vendor, params, which is not the field order.
     */
    public TrackUrl(String url, String vendor, String params) {
        this.url = url;
        this.vendor = vendor;
        this.params = params;
    }

    /**
     * Missing keys become empty strings. A non-array input or a non-object element throws
     * JSONException. For example, [{"url":"a"}] gives one TrackUrl with url a and empty vendor and
     * params.
     */
    public static ArrayList parseList(String jsonArray) throws JSONException {
        ArrayList newTrackUrls = new ArrayList();
        JSONArray jsonArray2 = new JSONArray(jsonArray);
        for (int i = 0; i < jsonArray2.length(); i++) {
            JSONObject optJSONObject = jsonArray2.getJSONObject(i);
            newTrackUrls.add(new TrackUrl(optJSONObject.optString("url", ""), optJSONObject.optString("vendor", ""), optJSONObject.optString("params", "")));
        }
        return newTrackUrls;
    }

    /**
     * A null list gives an empty string, an empty list gives "[]", and any exception, such as one
     * from a non-TrackUrl element, also gives an empty string.
     */
    public static String toJsonArray(List list) {
        if (list == null) {
            return "";
        }
        try {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("url", ((TrackUrl) list.get(i)).url);
                jSONObject.put("vendor", ((TrackUrl) list.get(i)).vendor);
                jSONObject.put("params", ((TrackUrl) list.get(i)).params);
                jSONArray.put(jSONObject);
            }
            return jSONArray.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
