/*
 * Holds the text, link and tracker fields of a native ad and converts them to and from a flat JSON
 * object. toNativeResponse fills a new instance from a JSON string using the same nine keys that
 * toJsonString writes. Both converters catch any exception, log it and return a fallback (null or
 * an empty string) instead of throwing. Fields are assigned only inside toNativeResponse, since
 * the class has no setters.
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.JsonUtils;

import org.json.JSONObject;

/**
 * 原生广告响应数据类
 * 
 * 主要功能：
 * 1. 存储原生广告的数据字段（图标、标题、描述、图片等）
 * 2. 提供JSON序列化和反序列化功能
 * 3. 提供字段访问器获取广告数据
 */
public class NativeResponse {
    /**
     * 图标URL
     */
    private String iconUrl;
    
    /**
     * 标题，广告标题文本
     */
    private String title;
    
    /**
     * 描述数据，广告描述文本
     */
    private String describeData;
    
    /**
     * 赞助商数据，赞助商信息文本
     */
    private String sponsoredData;
    
    /**
     * 行动号召按钮文本
     */
    private String ctaText;
    
    /**
     * 图片URL数组
     */
    private String[] imageUrls;
    
    /**
     * 点击跳转URL
     */
    private String clickThroughUrl;
    
    /**
     * 曝光追踪URL数组
     */
    private String[] impTrackers;
    
    /**
     * 点击追踪URL数组
     */
    private String[] clickTrackers;

    /**
     * 将JSON字符串转换为NativeResponse对象
     * 
     * @param jsonString JSON格式的字符串
     * @return NativeResponse对象，如果解析失败返回null
     * 
     * 解析流程：
     * 1. 检查字符串是否为空，如果为空返回null
     * 2. 创建JSONObject对象并解析JSON字符串
     * 3. 创建NativeResponse对象
     * 4. 从JSON对象中提取各个字段并赋值
     * 5. 处理数组字段（JSONArray转为String[]）
     * 6. 捕获异常，记录日志并返回null
     */
    public static NativeResponse toNativeResponse(final String jsonString) {
        // Null and "" both return null without logging; only parse failures reach the log.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            final JSONObject jsonObj = new JSONObject(jsonString);
            final NativeResponse nativeData = new NativeResponse();
            // optString gives "" for a missing key, so string fields are never null after a
            // successful parse.
            nativeData.iconUrl = jsonObj.optString("icon_url");
            nativeData.title = jsonObj.optString("title");
            nativeData.describeData = jsonObj.optString("describe_data");
            nativeData.sponsoredData = jsonObj.optString("sponsored_data");
            nativeData.ctaText = jsonObj.optString("cta_text");
            // optJSONArray gives null for a missing or non-array key, and that null is passed on
            // to JsonUtils.toStringArray.
            nativeData.imageUrls = (String[]) JsonUtils.toStringArray(jsonObj.optJSONArray("image_urls"));
            nativeData.clickThroughUrl = jsonObj.optString("click_through_url");
            nativeData.impTrackers = (String[]) JsonUtils.toStringArray(jsonObj.optJSONArray("imp_trackers"));
            nativeData.clickTrackers = (String[]) JsonUtils.toStringArray(jsonObj.optJSONArray("click_trackers"));
            return nativeData;
        } catch (Exception e) {
            // Any failure, including invalid JSON or a failed cast, discards the partly filled
            // object and returns null.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toNativeResponse, e = " + e);
            return null;
        }
    }

    /**
     * 将NativeResponse对象转换为JSON字符串
     * 
     * @param nativeData NativeResponse对象
     * @return JSON格式的字符串，如果转换失败返回空字符串
     * 
     * 转换流程：
     * 1. 检查对象是否为空，如果为空返回空字符串
     * 2. 创建JSONObject对象
     * 3. 将各个字段写入JSON对象
     * 4. 将数组字段转换为JSON数组
     * 5. 将JSON对象转换为字符串并返回
     * 6. 捕获异常，记录日志并返回空字符串
     */
    public static String toJsonString(final NativeResponse nativeData) {
        // A null instance yields "", the same value returned on failure, so callers cannot tell
        // the two cases apart.
        if (nativeData == null) {
            return "";
        }
        try {
            final JSONObject jsonObj = new JSONObject();
            // Keys mirror those read in toNativeResponse; adding or renaming a field means
            // changing both methods together.
            jsonObj.put("icon_url", nativeData.iconUrl);
            jsonObj.put("title", nativeData.title);
            jsonObj.put("describe_data", nativeData.describeData);
            jsonObj.put("sponsored_data", nativeData.sponsoredData);
            jsonObj.put("cta_text", nativeData.ctaText);
            jsonObj.put("click_through_url", nativeData.clickThroughUrl);
            // Array fields go through JsonUtils.toJsonArray, the counterpart of the toStringArray
            // call used when parsing.
            jsonObj.put("image_urls",
                    JsonUtils.toJsonArray(nativeData.imageUrls));
            jsonObj.put("imp_trackers",
                    JsonUtils.toJsonArray(nativeData.impTrackers));
            jsonObj.put("click_trackers",
                    JsonUtils.toJsonArray(nativeData.clickTrackers));
            return jsonObj.toString();
        } catch (Exception e) {
            // The half-built JSONObject is discarded; callers only see "".
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "toJsonString, e = " + e);
            return "";
        }
    }

    /**
     * 获取图标URL
     * 
     * @return 图标URL字符串
     */
    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * 获取标题
     * 
     * @return 标题文本
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 获取描述数据
     * 
     * @return 描述文本
     */
    public String getDescribeData() {
        return this.describeData;
    }

    /**
     * 获取赞助商数据
     * 
     * @return 赞助商信息文本
     */
    public String getSponsoredData() {
        return this.sponsoredData;
    }

    /**
     * 获取行动号召按钮文本
     * 
     * @return CTA按钮文本
     */
    public String getCtaText() {
        return this.ctaText;
    }

    /**
     * 获取图片URL数组
     * 
     * @return 图片URL数组
     */
    public String[] getImageUrls() {
        // Returns the stored array itself, not a copy, so changing its elements changes this
        // object's data.
        return this.imageUrls;
    }

    /**
     * 获取点击跳转URL
     * 
     * @return 点击后的跳转地址
     */
    public String getClickThroughUrl() {
        return this.clickThroughUrl;
    }

    /**
     * 获取曝光追踪URL数组
     * 
     * @return 曝光数据上报地址数组
     */
    public String[] getImpTrackers() {
        // Same array instance as stored; edits by the caller are visible to later readers.
        return this.impTrackers;
    }

    /**
     * 获取点击追踪URL数组
     * 
     * @return 点击数据上报地址数组
     */
    public String[] getClickTrackers() {
        // Same array instance as stored; edits by the caller are visible to later readers.
        return this.clickTrackers;
    }
}
