/*
 * Holds one native ad's display text, image URLs, click-through URL and impression and click
 * tracker URLs, and moves them to and from JSON. The string and JSONObject parsers log a failure
 * and return null, while fromReader rethrows any failure as an IOException. Absent text fields
 * become "" in both parse paths. toJsonString writes the same keys the parsers read, so an object
 * survives a round trip.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.JsonArrayUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class NativeResponse {

    /**
     * Set only by the parse methods; the getters return these values and arrays as stored, so
     * callers share the same arrays.
     */
    private String iconUrl;
    private String title;
    private String describeData;
    private String sponsoredData;

    private String ctaText;
    private String[] imageUrls;
    private String clickThroughUrl;
    private String[] impTrackers;
    private String[] clickTrackers;

    // Parse from data
    public static NativeResponse toNativeResponse(String data) {
        // Empty input returns null without logging; malformed JSON is logged and returns null.
        if (TextUtils.isEmpty(data)) return null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            return toNativeResponse(jsonObject);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toNativeResponse, e = " + e);
            return null;
        }
    }

    public static NativeResponse toNativeResponse(JSONObject jsonObject) {
        // optString makes every missing text field "", and the tracker and image arrays come from
        // JsonArrayUtil.
        if (jsonObject == null) return null;
        try {
            NativeResponse nativeResponse = new NativeResponse();
            nativeResponse.iconUrl = jsonObject.optString("icon_url");
            nativeResponse.title = jsonObject.optString("title");
            nativeResponse.describeData = jsonObject.optString("describe_data");
            nativeResponse.sponsoredData = jsonObject.optString("sponsored_data");
            nativeResponse.ctaText = jsonObject.optString("cta_text");
            nativeResponse.imageUrls = JsonArrayUtil.toStringArray(jsonObject.optJSONArray("image_urls"));
            nativeResponse.clickThroughUrl = jsonObject.optString("click_through_url");
            nativeResponse.impTrackers = JsonArrayUtil.toStringArray(jsonObject.optJSONArray("imp_trackers"));
            nativeResponse.clickTrackers = JsonArrayUtil.toStringArray(jsonObject.optJSONArray("click_trackers"));
            return nativeResponse;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toNativeResponse, e = " + e);
            return null;
        }
    }

    /**
     * Unlike the other parsers, a failure inside the object is rethrown as an IOException with the
     * original cause. A JSON null is consumed and returns null.
     */
    public static NativeResponse fromReader(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        try {
            NativeResponse nativeResponse = new NativeResponse();
            // Preset to "" so an absent key matches what optString gives in the JSONObject path;
            // the three arrays stay null when absent.
            nativeResponse.iconUrl = "";
            nativeResponse.title = "";
            nativeResponse.describeData = "";
            nativeResponse.sponsoredData = "";
            nativeResponse.ctaText = "";
            nativeResponse.clickThroughUrl = "";

            reader.beginObject();
            while (reader.hasNext()) {
                // Unknown keys are skipped, and a repeated key keeps its last value.
                switch (reader.nextName()) {
                    case "icon_url" -> nativeResponse.iconUrl = readString(reader);
                    case "title" -> nativeResponse.title = readString(reader);
                    case "describe_data" -> nativeResponse.describeData = readString(reader);
                    case "sponsored_data" -> nativeResponse.sponsoredData = readString(reader);
                    case "cta_text" -> nativeResponse.ctaText = readString(reader);
                    case "image_urls" -> nativeResponse.imageUrls = readStringArray(reader);
                    case "click_through_url" -> nativeResponse.clickThroughUrl = readString(reader);
                    case "imp_trackers" -> nativeResponse.impTrackers = readStringArray(reader);
                    case "click_trackers" -> nativeResponse.clickTrackers = readStringArray(reader);
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            return nativeResponse;
        } catch (Exception e) {
            throw new IOException("NativeResponse.fromReader failed, reader state may be mid-object", e);
        }
    }

    /**
     * Numbers come back as their literal text, and null or any other value is consumed and gives
     * "", so the reader always ends past the value.
     */
    private static String readString(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
            return reader.nextString();
        }
        if (token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return "";
        }
        reader.skipValue();
        return "";
    }

    /**
     * JSON null gives a null array, not an empty one. Any other non-array value makes beginArray
     * throw, which fromReader rethrows. Elements keep their order, and empty or non-text items
     * stay as "" entries.
     */
    private static String[] readStringArray(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        ArrayList<String> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            values.add(readString(reader));
        }
        reader.endArray();
        return values.toArray(new String[0]);
    }

    /**
     * A null response or a failed build gives "", and the failure is logged.
     */
    public static String toJsonString(NativeResponse nativeResponse) {
        if (nativeResponse == null) return "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("icon_url", nativeResponse.iconUrl);
            jsonObject.put("title", nativeResponse.title);
            jsonObject.put("describe_data", nativeResponse.describeData);
            jsonObject.put("sponsored_data", nativeResponse.sponsoredData);
            jsonObject.put("cta_text", nativeResponse.ctaText);
            jsonObject.put("click_through_url", nativeResponse.clickThroughUrl);
            jsonObject.put("image_urls", JsonArrayUtil.toJsonArray(nativeResponse.imageUrls));
            jsonObject.put("imp_trackers", JsonArrayUtil.toJsonArray(nativeResponse.impTrackers));
            jsonObject.put("click_trackers", JsonArrayUtil.toJsonArray(nativeResponse.clickTrackers));
            return jsonObject.toString();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toJsonString, e = " + e);
            return "";
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescribeData() {
        return describeData;
    }

    public String getSponsoredData() {
        return sponsoredData;
    }

    public String getCtaText() {
        return ctaText;
    }

    /**
     * Null when fromReader saw no image_urls key or a JSON null for it.
     */
    public String[] getImageUrls() {
        return imageUrls;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public String[] getImpTrackers() {
        return impTrackers;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

}
