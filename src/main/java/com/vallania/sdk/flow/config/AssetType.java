/*
 * Turns a JSON config array into asset descriptors, each holding a type, a value taken from an ad
 * response, a progress threshold and two flags. toAssetTypes resolves each item's field against
 * the response and expands array or list results into one descriptor per element. All descriptors
 * from one item share that item's JSON object. isUrl then reports whether a descriptor's value is
 * an http or https string.
 */
package com.vallania.sdk.flow.config;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable holder: every field is final and set once in the constructor.
 */
public final class AssetType {
    public final String type;
    public final Object value;
    public final int minProgress;
    public final boolean completeOnProgress;
    public final boolean nullable;
    public final JSONObject json;
    /** json under the name the asset checks read. */
    public final JSONObject config;
    
    public AssetType(JSONObject json, String type, Object value, int minProgress, boolean completeOnProgress, boolean nullable) {
        this.json = json;
        // config and json refer to the same JSONObject, so both names see the same data.
        this.config = json;
        this.type = type;
        this.value = value;
        this.minProgress = minProgress;//最小进度
        this.completeOnProgress = completeOnProgress;
        this.nullable = nullable;
    }
    
    
    // 将配置数组中每一项按 field 从 AdResponse 取值，转换为 AssetType 列表
    public static ArrayList<AssetType> toAssetTypes(AdResponse adResponse, JSONArray jsonArray) {
        // Items that are not JSONObjects are skipped silently and produce no entry.
        ArrayList<AssetType> assetTypes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object item = jsonArray.get(i);
                if (item instanceof JSONObject) {
                    JSONObject itemJson = ((JSONObject) item);
                    String fileType = itemJson.optString("type");
                    
                    boolean completeOnProgress = itemJson.optBoolean("completeOnProgress", false);
                    boolean nullable = itemJson.optBoolean("nullable", false);
                    
                    // Defaults to 100 when absent, then clamped into 0..100.
                    int current = itemJson.optInt("minProgress", 100);
                    if (current <= 0) {
                        current = 0;
                    }
                    if (current >= 100) {
                        current = 100;
                    }
                    //视频minProgress取值范围为10-100
                    //其他类型文件全部按100处理
                    if (TextUtils.equals(fileType, "video")) {
                        if (current < 10) {
                            current = 10;//video最低为10%
                        }
                    } else {
                        current = 100;
                    }
                    
                    if (current >= 100) {
                        current = 100;
                    }
                    // The type of the resolved value decides how many descriptors this item
                    // yields.
                    Object fieldItem = DownloadChecker.resolveResponseTemplate(adResponse, itemJson.optString("field"));
                    if (fieldItem instanceof String) {
                        assetTypes.add(new AssetType(((JSONObject) item), fileType, fieldItem, current, completeOnProgress, nullable));
                    } else if (fieldItem instanceof Object[]) {
                        Object[] array = (Object[]) fieldItem;
                        if (array.length > 0) {
                            for (int arrayItemIndex = 0; arrayItemIndex < array.length; arrayItemIndex++) {
                                Object arrayItem = array[arrayItemIndex];
                                assetTypes.add(new AssetType(((JSONObject) item), fileType, arrayItem, current, completeOnProgress, nullable));
                            }
                        } else {
                            assetTypes.add(new AssetType(((JSONObject) item), fileType, "", current, completeOnProgress, nullable));
                        }
                    } else if (fieldItem instanceof List) {
                        List list = (List) fieldItem;
                        for (int listItemIndex = 0; listItemIndex < list.size(); listItemIndex++) {
                            Object listItem = list.get(listItemIndex);
                            assetTypes.add(new AssetType(((JSONObject) item), fileType, listItem, current, completeOnProgress, nullable));
                        }
                    } else {
                        // Any other result, including null or a number, is stored as-is; isUrl
                        // returns false for it.
                        assetTypes.add(new AssetType(((JSONObject) item), fileType, fieldItem, current, completeOnProgress, nullable));
                    }
                }
            } catch (Exception e) {
                // Only the failing item is lost; the loop moves on to the next index.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AssetType]  toAssetTypes Failed: ", e));
            }
        }
        return assetTypes;
    }

    public final boolean isUrl() {
        if (value == null) return false;
        if (!(value instanceof String)) return false;
        try {
            String url = ((String)value).trim();
            if (TextUtils.isEmpty(url)) return false;
            if (url.startsWith("http://")) return true;
            if (url.startsWith("https://")) return true;
        } catch (Exception ignore) {}
        return false;
    }
}
