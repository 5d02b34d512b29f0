package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoPlayerUtil;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdAssetUtil - Asset resolution and validation tool class.
 *
 * <p>Provides asset download requirement checking and dynamic value resolution for the flow engine.</p>
 *
 * @see AdResponse
 * @see ComponentContext
 * @see AssetConfig
 */
public abstract class AdAssetUtil {

    /**
     * Retrieves assetTypes config from JSON config
     *
     * @param adType  ad type (banner, interstitial, etc.)
     * @param sceneObj JSON config object
     * @return assetTypes JSONArray, returns an empty JSONArray if config not found
     */
    public static JSONArray getAssetConfigArray(String adType, JSONObject sceneObj) {
        // A null scene yields an empty array rather than null, so callers can always call length()
        // on the result.
        if (sceneObj == null) {
            return new JSONArray();
        }
        // Lookup order: the key matching adType, then "default" (both only when assetTypes is an
        // object), then assetTypes used directly as an array. Anything else yields an empty array.
        try {
            if (sceneObj.has("assetTypes")) {
                Object assetTypesObj = sceneObj.get("assetTypes");
                if (assetTypesObj instanceof JSONObject) {
                    JSONObject assetTypesObjConfig = (JSONObject) assetTypesObj;
                    if (assetTypesObjConfig.has(adType)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 找到广告类型特定资源配置: " + adType);
                        // getJSONArray throws if the value under the key is not an array; the
                        // catch below turns that into an empty array.
                        return assetTypesObjConfig.getJSONArray(adType);
                    }
                    // An object holding neither the adType key nor "default" falls through to the
                    // array check, which fails, and ends at the empty-array return.
                    if (assetTypesObjConfig.has("default")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 使用默认资源配置");
                        return assetTypesObjConfig.getJSONArray("default");
                    }
                }
                if (assetTypesObj instanceof JSONArray) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 使用默认数组格式资源配置");
                    return (JSONArray) assetTypesObj;
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 未找到资源配置，返回空数组");
            return new JSONArray();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AssetDownloadComponent] 获取资源配置异常", e);
            return new JSONArray();
        }
    }

    /**
     * Resolves a value, supports direct values and ComponentContext references.
     *
     * <p>Supported formats:</p>
     * <ul>
     *   <li>1 - returns 1</li>
     *   <li>${response.params.configId} - returns context path value</li>
     *   <li>{"ref": "response.params.configId"} - returns ComponentContext path value</li>
     * </ul>
     *
     * @param value       value to resolve
     * @param flowContext Flow context
     * @return resolved value
     */
    public static Object resolveValue(Object value, ComponentContext flowContext) {
        // Numbers pass through unchanged. Strings are either a "${...}" context path or parsed as
        // an int, so "12" gives 12. "1.5" or "abc" fall through and give null.
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof String) {
            String str = (String) value;
            if (str.startsWith("${") && str.endsWith("}")) {
                // Strips the "${" prefix and "}" suffix, so "${response.params.configId}" becomes
                // "response.params.configId".
                String expression = str.substring(2, str.length() - 1);
                return resolveContextPath(flowContext, expression);
            }
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        // A JSONObject counts only if it has "ref"; any other object or type yields null.
        if (value instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) value;
            if (jsonObj.has("ref")) {
                String path = jsonObj.optString("ref");
                return resolveContextPath(flowContext, path);
            }
        }
        return null;
    }

    /**
     * Resolves a path from ComponentContext.
     *
     * @param flowContext Flow context
     * @param path        path (e.g., "response.params.configId")
     * @return resolved value
     */
    public static Object resolveContextPath(ComponentContext flowContext, String path) {
        // The first segment is looked up in the ComponentContext. Each later segment walks one level
        // into a Map, a JSONObject or an object field. For "response.params.configId" this is
        // getValue("response"), then "params", then "configId". Both path and flowContext must be
        // non-null.
        String[] parts = path.split("\\.");
        Object current = flowContext.get(parts[0]);
        String fieldName;
        for (int i = 1; i < parts.length; i++) {
            // A missing value at any level ends the walk with null instead of failing.
            if (current == null) {
                return null;
            }
            fieldName = parts[i];
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(fieldName);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(fieldName);
                } catch (Exception e) {
                    return null;
                }
            } else {
                try {
                    // getDeclaredField sees only fields declared on the runtime class itself, not
                    // inherited ones. Any lookup or access failure yields null.
                    Field field = current.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    current = field.get(current);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return current;
    }

    /**
     * Resolves AdResponse field template.
     *
     * <p>Template format: ${response.xxx}</p>
     *
     * @param adResponse AdResponse
     * @param template   template expression
     * @return resolved value, returns template itself if not a template
     */
    public static Object resolveTemplate(AdResponse adResponse, String template) {
        // Anything not wrapped in "${" and "}" is returned unchanged.
        if (!template.startsWith("${") || !template.endsWith("}")) {
            return template;
        }
        String path = template.substring(2, template.length() - 1);
        String[] parts = path.split("\\.");
        Object current = adResponse;
        String fieldName;
        // The walk starts at index 1, so the first segment only stands for the AdResponse.
        // "${response.adType}" reads the adType field of adResponse, and "${response}" returns
        // adResponse itself.
        for (int i = 1; i < parts.length; i++) {
            if (current == null) {
                return null;
            }
            fieldName = parts[i];
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(fieldName);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(fieldName);
                } catch (Exception e) {
                    return null;
                }
            } else {
                try {
                    Field field = current.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    current = field.get(current);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return current;
    }

    /**
     * Checks if required resources exist in cache.
     *
     * <p>Reads asset_download config from loadAd.subScenes, falls back to top-level asset_download scene.
     * For video: uses FileCache + VideoPlayer's canPlayVideo for comprehensive check.
     * For other types: checks FileCache with cache type 100.</p>
     *
     * @param adResponse AdResponse
     * @param validate   true: deep validation (via FileCache.isCacheValid); false: simple existence check
     * @return true if resources are available in cache
     */
    public static boolean checkRequiredResources(AdResponse adResponse, final boolean validate) {
        if (adResponse == null) {
            return false;
        }
        // 1. Read assetTypes config from loadAd subScenes (preferred)
        JSONArray assetTypes = null;
        String adType = adResponse.getAdType();
        try {
            AdFlowConfig config = AdFlowConfig.getInstance();

            // First try to find from loadAd flow's subScenes
            JSONObject loadAdFlow = config.getSceneConfig("loadAd");
            // An asset_download entry in loadAd's subScenes wins over the top-level asset_download
            // scene.
            if (loadAdFlow != null) {
                JSONArray subScenes = loadAdFlow.optJSONArray("subScenes");
                if (subScenes != null) {
                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject subScene = subScenes.getJSONObject(i);
                        if ("asset_download".equals(subScene.optString("sceneId"))) {
                            // getAssetConfigArray never returns null, so once this subScene is
                            // found the top-level lookup below is skipped, even when the array is
                            // empty.
                            assetTypes = getAssetConfigArray(adType, subScene);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >>  Found assetTypes from loadAd subScene: " + (assetTypes != null ? assetTypes.length() : 0) + " types");
                            break;
                        }
                    }
                }
            }

            // If not found, try top-level asset_download scene
            if (assetTypes == null) {
                JSONObject assetScene = config.getSceneConfig("asset_download");
                if (assetScene != null) {
                    assetTypes = assetScene.optJSONObject("assetTypes") != null
                            ? getAssetConfigArray(adType, assetScene)
                            : assetScene.optJSONArray("assetTypes");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >> Found assetTypes from asset_download scene: " + (assetTypes != null ? assetTypes.length() : 0) + " types");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >> [IsReadyApiProvider] No asset_download scene found in config");
                }
            }
        } catch (Exception e) {
            // A config read failure is treated like having no config, so the default media-file
            // check runs.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to read asset_download config", e);
            assetTypes = null;
        }
        // 2. No config found -> fall back to default media file resources
        if (assetTypes == null) {
            return checkDefaultResources(adResponse, validate);
        }
        // 3. Use AssetConfig.buildAssetConfigs to build resource configs
        ArrayList<AssetType> assetConfigs;
        try {
            assetConfigs = AssetType.toAssetTypes(adResponse, assetTypes);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("check resource exception = ", e));
            // If configs cannot be built, resources count as unavailable.
            return false;
        }
        // 4. Iterate and check each resource
        try {
            // Every checked asset must pass; an empty config list returns true.
            for (int i = 0; i < assetConfigs.size(); i++) {
                AssetType assetConfig = assetConfigs.get(i);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "  >>> start check assetConfig =" + assetConfig.config);
                String assetType = assetConfig.type;
                // Only process completeOnProgress === true
                if (!assetConfig.completeOnProgress) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "assetConfig is not completeOnProgress, continue");
                    continue;
                }
                int segmentType = assetConfig.minProgress;
                Object resourceValue = assetConfig.value;
                // Verify field value is valid
                boolean valid = resourceValue != null
                        && !(resourceValue instanceof String && TextUtils.isEmpty((String) resourceValue));
                if (!valid) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "field is not valid, return false");
                    return false;
                }
                // A non-String resource throws ClassCastException here, which the outer catch
                // turns into false.
                String resourceUrl = (String) resourceValue;
                // Video type: use FileCache + VideoPlayer's canPlayVideo for comprehensive check
                if (TextUtils.equals(assetType, "video")) {
                    boolean canPlayVideo = VideoPlayerUtil.canPlayVideo(resourceUrl);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "verifyAdResponseWithAssetType, canPlayVideo = " + canPlayVideo + "   resourceUrl = " + resourceUrl);
                    // The configured cacheType is kept only for video that canPlayVideo reports
                    // playable. Otherwise, and for every non-video asset, cache type 100 is
                    // checked.
                    if (!canPlayVideo) {
                        // Force cache type 100
                        segmentType = 100;
                    }
                } else {
                    segmentType = 100;
                }
                // Use FileCache for cache validation based on validate flag
                boolean exists = validate
                        ? FileCache.isCacheValid(segmentType, resourceUrl)
                        : FileCache.existCache(segmentType, resourceUrl);
                if (!exists) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required resource verify failed, url = " + resourceUrl);
                    return false;
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required resource verify success, url = " + resourceUrl);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.concat("check resource exception = ", e));
            return false;
        }
        return true;
    }

    /**
     * Checks if default media file resources exist in cache.
     * Checks getMediaFile() only.
     */
    private static boolean checkDefaultResources(AdResponse adResponse, boolean validate) {
        try {
            String mediaFile = adResponse.getMediaFile();
            if (TextUtils.isEmpty(mediaFile)) {
                // An ad with no media file needs nothing cached, so it is ready.
                return true; // No media file required
            }
            boolean exists = validate
                    ? FileCache.isCacheValid(100, mediaFile)
                    : FileCache.existCache(100, mediaFile);
            if (!exists) {
                return false;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkDefaultResources failed", e);
            return false;
        }
        return true;
    }
}
