/*
 * Maps the icon object of a video ad's JSON to and from its fields, the same way Companion does:
 * absent strings read as "", and a null click-tracking array is left out on write.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AdChoices icon of a video ad: its image, click-through and trackers.
 */
public class Icon {
    private String staticResource;
    private String clickThroughUrl;
    private String[] clickTracking;
    private String viewTracking;

    public String getStaticResource() {
        return staticResource;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String[] getClickTracking() {
        return clickTracking;
    }

    public String getViewTracking() {
        return viewTracking;
    }

    static Icon fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Icon icon = new Icon();
        icon.staticResource = json.optString("static_resource");
        icon.clickThroughUrl = json.optString("click_through_url");
        // click_tracking is a list, but view_tracking is read as a single string, so an array
        // there comes back as its JSON text.
        icon.clickTracking = BeanJson.toStringArray(json.optJSONArray("click_tracking"));
        icon.viewTracking = json.optString("view_tracking");
        return icon;
    }

    /**
     * Needs a non-null icon; there is no null check here as there is in fromJson.
     */
    static JSONObject toJsonObject(Icon icon) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("static_resource", icon.staticResource);
        json.put("click_through_url", icon.clickThroughUrl);
        if (icon.clickTracking != null) {
            json.put("click_tracking", BeanJson.toJsonArray(icon.clickTracking));
        }
        json.put("view_tracking", icon.viewTracking);
        return json;
    }
}
