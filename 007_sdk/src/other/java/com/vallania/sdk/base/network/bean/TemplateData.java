/*
 * Parses and writes the display data of a template ad as flat JSON. toTemplateData and
 * toJsonString share ten keys. The five other fields (template ID, ort, button animation type,
 * watching-ad text and accessory type) never pass through JSON. After a toJsonString then
 * toTemplateData round trip they come back as 0 or null and must be set again through the setters.
 * Neither converter logs failures: bad input simply yields null or "".
 */
package com.vallania.sdk.base.network.bean;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 模板数据实体类
 * 用于定义模板广告的数据结构
 * 
 * 主要功能：
 * 1. 存储模板广告的展示数据（标题、图片、价格等）
 * 2. 提供JSON序列化和反序列化功能
 * 3. 提供字段访问器获取模板数据
 * 4. 部分模板属性（按钮动效、提示语、Accessory类型、模板ID、ort）通过setter设置，不从JSON解析
 */
public class TemplateData {
    /**
     * 标题，模板标题文本
     */
    private String title;
    
    /**
     * 图片URL，模板图片的加载地址
     */
    private String imageUrl;
    
    /**
     * 折扣价，解析时截断为最多7个字符
     */
    private String price;
    
    /**
     * 原价，解析时截断为最多7个字符
     */
    private String originalPrice;
    
    /**
     * 货币类型
     */
    private String currency;
    
    /**
     * 优惠券码
     */
    private String couponCode;
    
    /**
     * 优惠券折扣
     */
    private int couponDiscount;
    
    /**
     * 已售数量显示文本
     */
    private String soldCountDisplay;
    
    /**
     * 优惠券过期时间
     */
    private String couponExpire;
    
    /**
     * 行动号召按钮文本
     */
    private String ctaText;
    
    /**
     * 广告模板ID
     */
    private int adTemplateId;
    
    /**
     * ort标识
     */
    private int ort;
    
    /**
     * 按钮动效类型
     */
    private int buttonAnimationType;
    
    /**
     * 提示语
     */
    private String watchingAdText;
    
    /**
     * Accessory类型
     */
    private int accessoryType;

    /**
     * 将JSON字符串转换为TemplateData对象
     * 
     * @param jsonString JSON格式的字符串
     * @return TemplateData对象，如果解析失败返回null
     * 
     * 解析流程：
     * 1. 检查字符串是否为空，如果为空返回null
     * 2. 创建JSONObject对象并解析JSON字符串
     * 3. 创建TemplateData对象
     * 4. 从JSON对象中提取各个字段并赋值
     * 5. 对特定字段进行处理（如空格替换、长度限制等）
     * 6. 捕获异常，返回null
     * 
     * 注意：
     * - 标题和CTA文本中的换行符会被替换为空格
     * - 价格字段会被限制在7个字符以内
     * - 如果CTA文本为空，使用默认文本"learn more"
     */
    public static TemplateData toTemplateData(final String jsonString) {
        // Null or "" returns null before any parsing is attempted.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            final JSONObject jsonObj = new JSONObject(jsonString);
            final TemplateData adTemplateData = new TemplateData();
            // The "" fallback keeps title non-null, so the later replace call never runs on null.
            adTemplateData.title = jsonObj.optString("title", "");
            if (!TextUtils.isEmpty(adTemplateData.title)) {
                // Only "\n" is replaced: "Big\nSale" becomes "Big Sale", while any "\r" characters
                // stay as they are.
                adTemplateData.title = adTemplateData.title.replace("\n", " ");
            }
            adTemplateData.imageUrl = jsonObj.optString(
                    "image_url", "");
            // Trimming happens before the length check, so outer spaces don't count toward the
            // limit. For example, "  1234.5678 " trims to "1234.5678" (9 characters) and is cut to
            // "1234.56", whatever the position of the decimal point.
            adTemplateData.price = jsonObj.optString("price", "").trim();
            if (adTemplateData.price.length() > 7) {
                adTemplateData.price = adTemplateData.price.substring(0, 7);
            }
            // Same trim-then-cut rule as price, applied on its own.
            adTemplateData.originalPrice = jsonObj.optString("original_price", "").trim();
            if (adTemplateData.originalPrice.length() > 7) {
                adTemplateData.originalPrice = adTemplateData.originalPrice.substring(0, 7);
            }
            adTemplateData.currency = jsonObj.optString("currency", "");
            adTemplateData.couponCode = jsonObj.optString("coupon_code", "");
            // A missing or non-numeric coupon_discount gives 0.
            adTemplateData.couponDiscount = jsonObj.optInt("coupon_discount", 0);
            adTemplateData.soldCountDisplay = jsonObj.optString("sold_count_display", "");
            adTemplateData.couponExpire = jsonObj.optString("coupon_expire", "");
            // The fallback covers a missing key; the next line also covers a key that is present
            // with an empty value, so ctaText never ends up empty.
            String cta_text = jsonObj.optString(
                    "cta_text", "learn more");
            adTemplateData.ctaText = TextUtils.isEmpty(cta_text) ? "learn more"
                    : cta_text;
            if (!TextUtils.isEmpty(adTemplateData.ctaText)) {
                // Newlines become spaces here too, after the default has been chosen.
                adTemplateData.ctaText = adTemplateData.ctaText.replace(
                        "\n", " ");
            }

            return adTemplateData;
        } catch (Exception e) {
            // Any parse error returns null with no log entry, unlike
            // NativeResponse.toNativeResponse.
            return null;
        }
    }

    /**
     * 将TemplateData对象转换为JSON字符串
     * 
     * @param adTemplateData TemplateData对象
     * @return JSON格式的字符串，如果转换失败返回空字符串
     * 
     * 转换流程：
     * 1. 检查对象是否为空，如果为空返回空字符串
     * 2. 创建JSONObject对象
     * 3. 将各个字段写入JSON对象
     * 4. 将JSON对象转换为字符串并返回
     * 5. 捕获异常，返回空字符串
     */
    public static String toJsonString(final TemplateData adTemplateData) {
        if (adTemplateData == null) {
            // A null argument and a failure both give "".
            return "";
        }
        try {
            final JSONObject jsonObj = new JSONObject();
            // Only these ten keys are written and setter-only fields are left out; keep this list
            // in step with toTemplateData when adding a JSON field.
            jsonObj.put("title", adTemplateData.title);
            jsonObj.put("image_url", adTemplateData.imageUrl);
            jsonObj.put("price", adTemplateData.price);
            jsonObj.put("original_price", adTemplateData.originalPrice);
            jsonObj.put("currency", adTemplateData.currency);
            jsonObj.put("coupon_code", adTemplateData.couponCode);
            jsonObj.put("coupon_discount", adTemplateData.couponDiscount);
            jsonObj.put("sold_count_display", adTemplateData.soldCountDisplay);
            jsonObj.put("coupon_expire", adTemplateData.couponExpire);
            jsonObj.put("cta_text", adTemplateData.ctaText);
            return jsonObj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stays 0 unless setButtonAnimationType is called; JSON parsing never sets it.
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
        return this.title;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getPrice() {
        return this.price;
    }

    public String getOriginalPrice() {
        return this.originalPrice;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getCouponCode() {
        return this.couponCode;
    }

    public int getCouponDiscount() {
        return this.couponDiscount;
    }

    public String getSoldCountDisplay() {
        return this.soldCountDisplay;
    }

    public String getCouponExpire() {
        return this.couponExpire;
    }

    public String getCtaText() {
        return this.ctaText;
    }

    /**
     * Template ID and ort are 0 after toTemplateData and are filled only by their setters.
     */
    public int getAdTemplateId() {
        return adTemplateId;
    }

    public int getOrt() {
        return ort;
    }

    /**
     * Setter-only fields like this one are not written by toJsonString, so they must be set again
     * on any instance rebuilt from JSON.
     */
    public void setWatchingAdText(final String watchingAdText) {
        this.watchingAdText = watchingAdText;
    }

    public void setButtonAnimationType(final int buttonAnimationType) {
        this.buttonAnimationType = buttonAnimationType;
    }

    public void setAccessoryType(final int accessoryType) {
        this.accessoryType = accessoryType;
    }

    public void setAdTemplateId(final int adTemplateId) {
        this.adTemplateId = adTemplateId;
    }

    public void setOrt(final int ort) {
        this.ort = ort;
    }
}
