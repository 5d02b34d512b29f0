/*
 * Converts a product-style ad template between JSON and an object through three entry points: a
 * JSON string or a JSONObject read with defaulting optX calls, or a streaming JsonReader walked
 * key by key through readString and readInt. Both parse paths apply the same clean-up: newlines in
 * the title and CTA become spaces, prices are trimmed and cut to seven characters, and an empty
 * CTA becomes "learn more". toJsonString and toJsonObject write the same ten keys back. Five
 * further fields are never parsed or written and change only through setters.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONObject;

public class TemplateData {

    private String title;
    private String imageUrl;
    private String price;
    private String originalPrice;
    private String currency;
    private String couponCode;
    private int couponDiscount;
    private String soldCountDisplay;
    private String couponExpire;
    private String ctaText;
    /**
     * No parse or serialize method here touches these five fields, so they stay 0 or null until a
     * setter runs, and a JSON round trip drops them.
     */
    private int adTemplateId;
    private int ort;
    private String watchingAdText;
    private int buttonAnimationType;
    private int accessoryType;


    /**
     * Returns null for a null or empty string and for text that org.json cannot parse as an
     * object, such as a JSON array or truncated input; otherwise it delegates to the JSONObject
     * overload.
     */
    public static TemplateData toTemplateData(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return toTemplateData(new JSONObject(content));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every string field ends up non-null, "" when its key is missing, and couponDiscount defaults
     * to 0; any exception yields null rather than a partial object.
     */
    public static TemplateData toTemplateData(JSONObject templateJson) {
        if (templateJson == null) {
            return null;
        }
        try {
            TemplateData creativeTemplateInfo = new TemplateData();
            creativeTemplateInfo.title = templateJson.optString("title", "");
            // Only "\n" is replaced, so "Red\nShoes" becomes "Red Shoes" while a "\r" would
            // remain.
            if (!TextUtils.isEmpty(creativeTemplateInfo.title)) {
                creativeTemplateInfo.title = creativeTemplateInfo.title.replace("\n", " ");
            }
            creativeTemplateInfo.imageUrl = templateJson.optString("image_url", "");
            // Trimming runs before the length cut, so " 1234567.89 " becomes "1234567.89" and then
            // its first seven characters, "1234567"; the cut counts chars, not digits.
            creativeTemplateInfo.price = templateJson.optString("price", "").trim();
            if (creativeTemplateInfo.price.length() > 7) {
                creativeTemplateInfo.price = creativeTemplateInfo.price.substring(0, 7);
            }
            creativeTemplateInfo.originalPrice = templateJson.optString("original_price", "").trim();
            if (creativeTemplateInfo.originalPrice.length() > 7) {
                creativeTemplateInfo.originalPrice = creativeTemplateInfo.originalPrice.substring(0, 7);
            }
            creativeTemplateInfo.currency = templateJson.optString("currency", "");
            creativeTemplateInfo.couponCode = templateJson.optString("coupon_code", "");
            creativeTemplateInfo.couponDiscount = templateJson.optInt("coupon_discount", 0);
            creativeTemplateInfo.soldCountDisplay = templateJson.optString("sold_count_display", "");
            creativeTemplateInfo.couponExpire = templateJson.optString("coupon_expire", "");
            // The fallback covers a missing key and the next line covers a present but empty
            // value, so ctaText is never empty on this path.
            String ctaText = templateJson.optString("cta_text", "learn more");
             if(TextUtils.isEmpty(ctaText))ctaText="learn more";
            creativeTemplateInfo.ctaText = ctaText;
            if (!TextUtils.isEmpty(creativeTemplateInfo.ctaText)) {
                creativeTemplateInfo.ctaText = creativeTemplateInfo.ctaText.replace("\n", " ");
            }
            return creativeTemplateInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 直接从 {@link JsonReader} 解析。
     */
    public static TemplateData fromReader(JsonReader reader) throws IOException {
        // A JSON null is consumed, so the reader moves past it, and null is returned; any other
        // non-object token makes beginObject fail, and the catch below turns that into an
        // IOException.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        try {
            // Unlike the JSONObject path, fields start as null or 0 and keep that value when their
            // key is missing, so ctaText is null, not "learn more", if cta_text is absent. A
            // repeated key overwrites the earlier value.
            TemplateData creativeTemplateInfo = new TemplateData();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "title":
                        creativeTemplateInfo.title = readString(reader, "");
                        if (!TextUtils.isEmpty(creativeTemplateInfo.title)) {
                            creativeTemplateInfo.title = creativeTemplateInfo.title.replace("\n", " ");
                        }
                        break;
                    case "image_url":
                        creativeTemplateInfo.imageUrl = readString(reader, "");
                        break;
                    case "price":
                        creativeTemplateInfo.price = readString(reader, "").trim();
                        if (creativeTemplateInfo.price.length() > 7) {
                            creativeTemplateInfo.price = creativeTemplateInfo.price.substring(0, 7);
                        }
                        break;
                    case "original_price":
                        creativeTemplateInfo.originalPrice = readString(reader, "").trim();
                        if (creativeTemplateInfo.originalPrice.length() > 7) {
                            creativeTemplateInfo.originalPrice = creativeTemplateInfo.originalPrice.substring(0, 7);
                        }
                        break;
                    case "currency":
                        creativeTemplateInfo.currency = readString(reader, "");
                        break;
                    case "coupon_code":
                        creativeTemplateInfo.couponCode = readString(reader, "");
                        break;
                    case "coupon_discount":
                        creativeTemplateInfo.couponDiscount = readInt(reader, 0);
                        break;
                    case "sold_count_display":
                        creativeTemplateInfo.soldCountDisplay = readString(reader, "");
                        break;
                    case "coupon_expire":
                        creativeTemplateInfo.couponExpire = readString(reader, "");
                        break;
                    case "cta_text":
                        String cta2 = readString(reader, "learn more");
                        if (TextUtils.isEmpty(cta2)) {
                            cta2 = "learn more";
                        }
                        creativeTemplateInfo.ctaText = cta2;
                        if (!TextUtils.isEmpty(creativeTemplateInfo.ctaText)) {
                            creativeTemplateInfo.ctaText = creativeTemplateInfo.ctaText.replace("\n", " ");
                        }
                        break;
                    // skipValue consumes the whole value, nested objects included, so the next
                    // nextName call lands on the following key.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return creativeTemplateInfo;
        } catch (Exception e) {
            // Any failure, including a NumberFormatException from readInt, is rethrown with its
            // cause; tokens already consumed are not restored.
            throw new IOException("TemplateData.fromReader failed, reader state may be mid-object", e);
        }
    }

    /**
     * Each branch consumes exactly one value, which keeps the caller's loop aligned. A number such
     * as 19.99 comes back as its text "19.99"; booleans, objects and arrays are skipped and give
     * the fallback.
     */
    private static String readString(JsonReader reader, String fallbackWhenNull) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.STRING) {
            String v = reader.nextString();
            return v != null ? v : fallbackWhenNull;
        }
        if (t == JsonToken.NUMBER) {
            return reader.nextString();
        }
        if (t == JsonToken.NULL) {
            reader.nextNull();
            return fallbackWhenNull;
        }
        reader.skipValue();
        return fallbackWhenNull;
    }

    /**
     * A string like "15" is parsed to 15, and "abc" gives the fallback. A number that does not fit
     * an int, such as 12.5, makes nextInt throw NumberFormatException, which is not caught here
     * and fails the whole fromReader call.
     */
    private static int readInt(JsonReader reader, int fallbackWhenNull) throws IOException {
        JsonToken t = reader.peek();
        if (t == JsonToken.NUMBER) {
            return reader.nextInt();
        }
        if (t == JsonToken.STRING) {
            try {
                return Integer.parseInt(reader.nextString());
            } catch (NumberFormatException e) {
                return fallbackWhenNull;
            }
        }
        if (t == JsonToken.NULL) {
            reader.nextNull();
            return fallbackWhenNull;
        }
        reader.skipValue();
        return fallbackWhenNull;
    }

    /**
     * Returns "" rather than null for a null input or a failed put. Only the ten parsed keys are
     * written, and org.json drops a key whose value is null, so an instance built from a reader
     * with missing fields yields fewer keys.
     */
    public static String toJsonString(TemplateData creativeTemplateInfo) {
        if (creativeTemplateInfo == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("title", creativeTemplateInfo.title);
            json.put("image_url", creativeTemplateInfo.imageUrl);
            json.put("price", creativeTemplateInfo.price);
            json.put("original_price", creativeTemplateInfo.originalPrice);
            json.put("currency", creativeTemplateInfo.currency);
            json.put("coupon_code", creativeTemplateInfo.couponCode);
            json.put("coupon_discount", creativeTemplateInfo.couponDiscount);
            json.put("sold_count_display", creativeTemplateInfo.soldCountDisplay);
            json.put("coupon_expire", creativeTemplateInfo.couponExpire);
            json.put("cta_text", creativeTemplateInfo.ctaText);
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds the same ten keys as toJsonString but returns the JSONObject itself, and null instead
     * of "" for a null input or a failure. For an instance built by toTemplateData, feeding the
     * result back gives the same values, since trimming, truncation and newline replacement leave
     * already-cleaned text unchanged.
     */
    public static JSONObject toJsonObject(TemplateData creativeTemplateInfo) {
        if (creativeTemplateInfo == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("title", creativeTemplateInfo.title);
            json.put("image_url", creativeTemplateInfo.imageUrl);
            json.put("price", creativeTemplateInfo.price);
            json.put("original_price", creativeTemplateInfo.originalPrice);
            json.put("currency", creativeTemplateInfo.currency);
            json.put("coupon_code", creativeTemplateInfo.couponCode);
            json.put("coupon_discount", creativeTemplateInfo.couponDiscount);
            json.put("sold_count_display", creativeTemplateInfo.soldCountDisplay);
            json.put("coupon_expire", creativeTemplateInfo.couponExpire);
            json.put("cta_text", creativeTemplateInfo.ctaText);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Getters return stored values as they are: string fields are "" when their key was missing on
     * the JSONObject path but null on the reader path.
     */
    public int getButtonAnimationType() {
        return buttonAnimationType;
    }

    public String getWatchingAdText() {
        return watchingAdText;
    }

    public int getAccessoryType() {
        return accessoryType;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public int getCouponDiscount() {
        return couponDiscount;
    }

    public String getSoldCountDisplay() {
        return soldCountDisplay;
    }

    public String getCouponExpire() {
        return couponExpire;
    }

    public String getCtaText() {
        return ctaText;
    }

    public int getAdTemplateId() {
        return adTemplateId;
    }

    public int getOrt() {
        return ort;
    }

    public void setWatchingAdText(String watchingAdText) {
        this.watchingAdText = watchingAdText;
    }

    public void setButtonAnimationType(int buttonAnimationType) {
        this.buttonAnimationType = buttonAnimationType;
    }

    public void setAccessoryType(int accessoryType) {
        this.accessoryType = accessoryType;
    }

    public void setAdTemplateId(int adTemplateId) {
        this.adTemplateId = adTemplateId;
    }

    public void setOrt(int ort) {
        this.ort = ort;
    }
}
