/*
 * Turns a JSON array of asset descriptors into AssetType entries, each pairing its descriptor with
 * a value resolved from the ad response and a download progress threshold. For each object element
 * it reads "type", "minProgress", "completeOnProgress" and "field", and resolves the field through
 * DownloadChecker.resolveField. Array and list values expand into one entry per element. Elements
 * that are not objects are skipped, and an element that throws is logged and skipped without
 * stopping the loop.
 */
package com.vallania.sdk.flow.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetType {
    public final JSONObject source;
    public final String type;
    public final Object value;
    /**
     * A percentage that ends between 10 and 100 for "video" assets and is always 100 for any other
     * type.
     */
    public final int minProgress;
    public final boolean completeOnProgress;

    public AssetType(JSONObject source, String type, Object value, int minProgress, boolean completeOnProgress) {
        this.source = source;
        this.type = type;
        this.value = value;
        this.minProgress = minProgress;
        this.completeOnProgress = completeOnProgress;
    }

    /**
     * Returns a raw ArrayList whose elements are all AssetType.
     */
    public static ArrayList toAssetTypes(AdResponse adResponse, JSONArray jsonArray) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object item = jsonArray.get(i);
                if ((item instanceof JSONObject)) {
                    JSONObject assetJson = (JSONObject) item;
                    String assetType = assetJson.optString("type");
                    boolean completeOnProgress = assetJson.optBoolean("completeOnProgress", false);
                    // A missing or non-numeric "minProgress" defaults to 100, and values are
                    // clamped into 0..100, so -5 becomes 0 and 150 becomes 100.
                    int rawProgress = assetJson.optInt("minProgress", 100);
                    if (rawProgress <= 0) {
                        rawProgress = 0;
                    }
                    if (rawProgress >= 100) {
                        rawProgress = 100;
                    }
                    int progress = rawProgress;
                    // Only video assets may complete before 100%, and never below 10%
                    if (TextUtils.equals(assetType, "video")) {
                        progress = rawProgress;
                        // A video with minProgress 5 ends at 10 and one with 40 stays 40, while an
                        // image with 40 ends at 100.
                        if (rawProgress < 10) {
                            progress = 10;
                        }
                    } else {
                        progress = 100;
                    }
                    int minProgress = progress;
                    if (progress >= 100) {
                        minProgress = 100;
                    }
                    // A missing "field" is passed on as an empty string.
                    Object fieldValue = DownloadChecker.resolveField(adResponse, assetJson.optString("field"));
                    if ((fieldValue instanceof String)) {
                        arrayList.add(new AssetType((JSONObject) item, assetType, (String) fieldValue, minProgress, completeOnProgress));
                    } else if ((fieldValue instanceof Object[])) {
                        Object[] values = (Object[]) fieldValue;
                        // An array with two elements gives two entries sharing the descriptor and
                        // threshold. An empty array still gives one entry with an empty string
                        // value, so the asset is not dropped.
                        if (values.length > 0) {
                            int length = values.length;
                            for (int j = 0; j < length; j++) {
                                Object element = values[j];
                                arrayList.add(new AssetType((JSONObject) item, assetType, element, minProgress, completeOnProgress));
                            }
                        } else {
                            arrayList.add(new AssetType((JSONObject) item, assetType, "", minProgress, completeOnProgress));
                        }
                    } else if ((fieldValue instanceof List)) {
                        // Unlike an empty array, an empty list adds no entry at all.
                        List list = (List) fieldValue;
                        int size = list.size();
                        for (int j = 0; j < size; j++) {
                            Object element = list.get(j);
                            arrayList.add(new AssetType((JSONObject) item, assetType, element, minProgress, completeOnProgress));
                        }
                    } else {
                        // Any other result, null included, is stored unchanged as the single
                        // value.
                        arrayList.add(new AssetType((JSONObject) item, assetType, fieldValue, minProgress, completeOnProgress));
                    }
                }
            } catch (Exception e) {
                String sb = "    >> [AssetType]  toAssetTypes Failed: " + e;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, sb);
            }
        }
        return arrayList;
    }
}
