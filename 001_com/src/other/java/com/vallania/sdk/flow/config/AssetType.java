/*
 * Turns a JSON array of requirement templates into a flat list of asset entries, one per resolved
 * value, each carrying its template object, type, a progress threshold and two flags. toAssetTypes
 * resolves each template's "field" against the ad response through AdAssetUtils and expands arrays
 * and lists into one entry per element. isUrl then checks whether an entry's value is an http or
 * https link.
 */
package com.vallania.sdk.flow.config;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdAssetUtils;
import com.vallania.sdk.base.network.AdResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetType {
    public final JSONObject config;
    public final String type;
    public final Object value;
    public final int minProgress;
    public final boolean completeOnProgress;
    public final boolean nullable;

    public AssetType(JSONObject config, String type, Object val, int minProgress, boolean completeOnProgress, boolean nullable) {
        this.config = config;
        this.type = type;
        // String values are trimmed here, so " a " is stored as "a"; every other value, including
        // null, is kept as given.
        this.value = val instanceof String ? ((String) val).trim() : val;
        this.minProgress = minProgress;
        this.completeOnProgress = completeOnProgress;
        this.nullable = nullable;
    }

    // ==================================================
    // Public Methods
    // ==================================================

    public static ArrayList toAssetTypes(AdResponse adResponse, JSONArray requires) {
        // Walks the templates in order, so the result keeps template order and, within one
        // template, element order; one template can produce zero, one or many entries.
        ArrayList<AssetType> assets = new ArrayList<>();
        for (int index = 0; index < requires.length(); index++) {
            try {
                Object requireTpl = requires.get(index);
                // Elements that are not JSON objects are skipped without adding anything or
                // logging.
                if (requireTpl instanceof JSONObject) {
                    JSONObject requireObj = (JSONObject) requireTpl;
                    final String type = requireObj.optString("type");
                    final boolean completeOnProgress = requireObj.optBoolean("completeOnProgress", false);
                    final boolean nullable = requireObj.optBoolean("nullable", false);

                    // The threshold defaults to 100 and is clamped to 0..100; video is then raised
                    // to at least 10, and every other type is forced to 100. Examples: video 5
                    // gives 10, video -3 gives 0 then 10, video 150 gives 100, image 40 gives 100.
                    int minProgress = requireObj.optInt("minProgress", 100);
                    minProgress = minProgress > 0 ? minProgress : 0;
                    minProgress = minProgress < 100 ? minProgress : 100;
                    if (TextUtils.equals(type, "video")) {
                        minProgress = minProgress < 10 ? 10 : minProgress;
                    } else {
                        minProgress = 100;
                    }
                    minProgress = minProgress < 100 ? minProgress : 100;

                    // A template without "field" passes an empty string to the resolver.
                    Object value = AdAssetUtils.resolveValue(adResponse, requireObj.optString("field"));
                    if (value instanceof String) {
                        assets.add(new AssetType(requireObj, type, (String)value, minProgress, completeOnProgress, nullable));
                    } else if (value instanceof Object[]) {
                        Object[] valueArray = (Object[]) value;
                        // An empty array still yields one entry with an empty string value, so the
                        // requirement stays in the list; an empty List below adds no entry at all.
                        if (valueArray.length > 0) {
                            for (int i = 0; i < valueArray.length; i++) {
                                Object val = valueArray[i];
                                assets.add(new AssetType(requireObj, type, val, minProgress, completeOnProgress, nullable));
                            }
                        } else {
                            assets.add(new AssetType(requireObj, type, "", minProgress, completeOnProgress, nullable));
                        }
                    } else if (value instanceof List) {
                        List valsList = (List) value;
                        for (int i = 0; i < valsList.size(); i++) {
                            Object val = valsList.get(i);
                            assets.add(new AssetType(requireObj, type, val, minProgress, completeOnProgress, nullable));
                        }
                    } else {
                        // Null and any other non-collection result become a single entry holding
                        // that value.
                        assets.add(new AssetType(requireObj, type, value, minProgress, completeOnProgress, nullable));
                    }
                }
            } catch (Exception e) {
                // A failure affects only the current template; the loop continues with the next
                // one.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetType]  toAssetTypes Failed: " + e);
            }
        }
        return assets;
    }

    // ==================================================
    // Methods: value
    // ==================================================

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
