/*
 * Maps one companion object of a video ad's JSON to and from its fields, with the arrays and the
 * tracker map going through BeanJson. fromJson fills every field, using "" or 0 for absent keys,
 * and toJsonObject writes them back under the same keys.
 */
package com.vallania.sdk.base.network.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A companion (end card) of a video ad: its image or template, click-through, trackers and the
 * kind of end card it shows.
 */
public class Companion {
    public String staticResource;
    private String clickThroughUrl;
    private String[] clickTrackers;
    private Map<VideoEventType, String[]> trackEvent;
    private int endCardType;
    private int endCardMraid;
    private String endCardTemplateUrl;

    public String getStaticResource() {
        return staticResource;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    public Map<VideoEventType, String[]> getTrackEvent() {
        return trackEvent;
    }

    public int getEndCardType() {
        return endCardType;
    }

    /** 1 when the end card is an MRAID creative. */
    public int getEndCardMraid() {
        return endCardMraid;
    }

    public String getEndCardTemplateUrl() {
        return endCardTemplateUrl;
    }

    /**
     * A null object gives null, so an absent companion stays absent instead of becoming an empty
     * one.
     */
    static Companion fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Companion companion = new Companion();
        companion.staticResource = json.optString("static_resource");
        companion.clickThroughUrl = json.optString("click_through_url");
        companion.clickTrackers = BeanJson.toStringArray(json.optJSONArray("click_trackers"));
        // Tracker keys that name no VideoEventType constant are dropped here, so toJsonObject
        // cannot write them back.
        companion.trackEvent = BeanJson.toTrackEvent(json.optJSONObject("track_event"));
        companion.endCardType = json.optInt("end_card_type", 0);
        companion.endCardMraid = json.optInt("end_card_mraid", 0);
        companion.endCardTemplateUrl = json.optString("end_card_template_url");
        return companion;
    }

    /**
     * Unlike fromJson, this has no null check, so the companion must be non-null.
     */
    static JSONObject toJsonObject(Companion companion) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put removes the key when given null. A null string field, as on a
        // default-constructed or externally set instance, therefore leaves its key out, while
        // parsed instances carry "" and always write it.
        json.put("static_resource", companion.staticResource);
        json.put("click_through_url", companion.clickThroughUrl);
        if (companion.clickTrackers != null) {
            json.put("click_trackers", BeanJson.toJsonArray(companion.clickTrackers));
        }
        if (companion.trackEvent != null) {
            json.put("track_event", BeanJson.toJson(companion.trackEvent));
        }
        json.put("end_card_type", companion.endCardType);
        json.put("end_card_mraid", companion.endCardMraid);
        json.put("end_card_template_url", companion.endCardTemplateUrl);
        return json;
    }
}
