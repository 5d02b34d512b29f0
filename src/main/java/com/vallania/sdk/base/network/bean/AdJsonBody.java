/*
 * Converts between JSON and ad content. toAdJsonBody copies every key of the source into the new
 * object and caches eight known fields, while toJsonObject writes only those cached fields into a
 * fresh JSONObject. The cached fields are set only in toAdJsonBody, so later put calls on the
 * object do not change what the getters return. Extra keys from the source survive in the object
 * itself but not in toJsonObject's output.
 */
package com.vallania.sdk.base.network.bean;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Text and image fields of an ad, read from and written to JSON. It is also the JSON object it
 * was read from, for callers that read its keys directly.
 */
public class AdJsonBody extends JSONObject {
    private String title;
    private String description;
    private String ctaText;
    private String icon_url;
    private String image_url;
    /**
     * A Double so that toJsonObject can skip it when null, which only happens on an instance made
     * with the default constructor.
     */
    private Double appRating;
    private String downloadCounbt;
    /**
     * An int with no null state, so toJsonObject always writes it, as 0 when never set.
     */
    private int userReviews;

    /**
     * Each key is used both for reading in toAdJsonBody and for writing in toJsonObject, so a
     * change here changes both directions.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CTA_TEXT = "cta_text";
    private static final String KEY_ICON_URL = "icon_url";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_APP_RATING = "app_rating";
    private static final String KEY_DOWNLOAD_COUNBT = "download_counbt";
    private static final String KEY_USER_REVIEWS = "user_reviews";

    /**
     * Parses ad content from JSON; returns null for a null object.
     */
    @Nullable
    public static AdJsonBody toAdJsonBody(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        AdJsonBody adResponse = new AdJsonBody();
        // Failures are swallowed so that one key put rejects is skipped rather than aborting the
        // whole parse.
        for (java.util.Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                adResponse.put(key, jsonObject.opt(key));
            } catch (Exception ignore) {
            }
        }
        // optString yields an empty string for a missing key. For example {"title":"A"} gives
        // title "A" and description "", so parsed string fields are never null and toJsonObject
        // writes them all.
        adResponse.title = jsonObject.optString(KEY_TITLE);
        adResponse.description = jsonObject.optString(KEY_DESCRIPTION);
        adResponse.ctaText = jsonObject.optString(KEY_CTA_TEXT);
        adResponse.icon_url = jsonObject.optString(KEY_ICON_URL);
        adResponse.image_url = jsonObject.optString(KEY_IMAGE_URL);
        // A number or numeric string such as "4.5" gives 4.5. A missing or non-numeric value falls
        // back to 0.0.
        adResponse.appRating = jsonObject.optDouble(KEY_APP_RATING, 0.0);
        adResponse.downloadCounbt = jsonObject.optString(KEY_DOWNLOAD_COUNBT);
        // A missing value gives 0, and a fractional value such as 3.7 is truncated to 3.
        adResponse.userReviews = jsonObject.optInt(KEY_USER_REVIEWS);
        return adResponse;
    }

    /**
     * Converts to JSON, skipping null fields; returns null if building the JSON fails.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable AdJsonBody adResponse) {
        if (adResponse == null) {
            return null;
        }
        // put rejects a non-finite number such as a NaN rating. The whole method then returns null
        // instead of a partial object.
        try {
            JSONObject jsonObject = new JSONObject();
            if (adResponse.title != null) {
                jsonObject.put(KEY_TITLE, adResponse.title);
            }
            if (adResponse.description != null) {
                jsonObject.put(KEY_DESCRIPTION, adResponse.description);
            }
            if (adResponse.ctaText != null) {
                jsonObject.put(KEY_CTA_TEXT, adResponse.ctaText);
            }
            if (adResponse.icon_url != null) {
                jsonObject.put(KEY_ICON_URL, adResponse.icon_url);
            }
            if (adResponse.image_url != null) {
                jsonObject.put(KEY_IMAGE_URL, adResponse.image_url);
            }
            if (adResponse.appRating != null) {
                jsonObject.put(KEY_APP_RATING, adResponse.appRating);
            }
            if (adResponse.downloadCounbt != null) {
                jsonObject.put(KEY_DOWNLOAD_COUNBT, adResponse.downloadCounbt);
            }
            jsonObject.put(KEY_USER_REVIEWS, adResponse.userReviews);
            return jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    // Getters
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCtaText() { return ctaText; }
    public String getIconUrl() { return icon_url; }
    public String getImageUrl() { return image_url; }
    /**
     * Parsed instances hold 0.0 here when the key was absent, never null.
     */
    public Double getAppRating() { return appRating; }
    public String getDownloadCounbt() { return downloadCounbt; }
    public int getUserReviews() { return userReviews; }
}
