/*
 * Decides whether an ad response's downloadable assets are ready to show, and resolves dotted path
 * expressions against a component context or a response. isResponseReady reads an asset list from
 * the flow config. It tries the asset_download sub-scene of loadAd first, then a standalone
 * asset_download scene, and resolveAssetTypes picks an ad-type-specific or default list. Each
 * listed asset is then checked against FileCache or the unzip directory in DownloadCache. With no
 * asset list, only the response's media file is checked. resolveArgument, resolveContextPath and
 * resolveResponseTemplate share one walk: split a dotted path and descend through maps, JSON
 * objects or declared fields, giving null when a step fails.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.DownloadCache;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoUtils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DownloadChecker {

    /**
     * Picks the asset list from config's "assetTypes". If it is an object, the entry keyed by
     * adType wins, then the "default" entry; if it is an array, it is used as is. For
     * {"assetTypes":{"banner":[a],"default":[b]}} and adType "video", the result is [b]. A null
     * config, a missing key, an object with neither key, or an entry that is not an array
     * (getJSONArray throws, caught below) all give a new empty array, never null.
     */
    public static JSONArray resolveAssetTypes(String adType, JSONObject config) {

        if (config == null) {
            return new JSONArray();
        }


        try {
            if (config.has("assetTypes")) {
                Object assetTypesObj = config.get("assetTypes");
                if (assetTypesObj instanceof JSONObject) {
                    JSONObject assetTypesMap = (JSONObject) assetTypesObj;

                    // 优先使用广告类型特定的配置
                    if (assetTypesMap.has(adType)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 找到广告类型特定资源配置: " + adType);
                        return assetTypesMap.getJSONArray(adType);
                    }

                    // 使用默认配置
                    if (assetTypesMap.has("default")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 使用默认资源配置");
                        return assetTypesMap.getJSONArray("default");
                    }
                } else if (assetTypesObj instanceof JSONArray) {
                    // 数组格式
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 使用默认数组格式资源配置");
                    return (JSONArray) assetTypesObj;
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"    >> [AssetDownloadComponent] 获取资源配置异常", e);
            return new JSONArray();
        }


        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [AssetDownloadComponent] 未找到资源配置，返回空数组");
        return new JSONArray();
    }

    /**
     * Turns a config argument into a value. Numbers pass through, and "${a.b}" strings and
     * {"ref":"a.b"} objects are resolved with resolveContextPath. Other strings are parsed as
     * integers, so "42" gives 42. Anything else, such as "abc", a Boolean or an object without
     * "ref", gives null.
     */
    public static Object resolveArgument(Object arg, ComponentContext context) {
        if (arg instanceof Number) {
            return arg;
        }

        if (arg instanceof String) {
            String str = (String) arg;

            // 检查是否是路径表达式 ${...}
            if (str.startsWith("${") && str.endsWith("}")) {
                // Strips the two-character "${" prefix and the closing brace, so "${ad.width}"
                // becomes "ad.width".
                String path = str.substring(2, str.length() - 1);
                return resolveContextPath(context, path);
            }

            // 不是路径表达式，尝试解析为数字
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }
        }

        if (arg instanceof JSONObject) {
            JSONObject obj = (JSONObject) arg;

            // 检查是否是引用对象 {"ref": "..."}
            if (obj.has("ref")) {
                String path = obj.optString("ref");
                return resolveContextPath(context, path);
            }
        }

        return null;
    }


    /**
     * Walks a dotted path, taking the first segment from the context and each later segment from
     * the current value. That is a Map lookup, a JSONObject opt, or otherwise a field declared on
     * the value's own class, read by reflection with access forced, so inherited fields are not
     * found. For "ad.size.w" it reads context "ad", then "size", then "w". The walk stops at the
     * first null, and a missing field or failed read returns null rather than throwing.
     */
    @SuppressWarnings("unchecked")
    public static Object resolveContextPath(ComponentContext context, String path) {
        String[] parts = path.split("\\.");
        Object current = context.get(parts[0]);

        for (int i = 1; i < parts.length && current != null; i++) {
            String key = parts[i];

            if (current instanceof Map) {
                current = ((Map<String, Object>) current).get(key);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(key);
                } catch (Exception e) {
                    return null;
                }
            } else {
                // 尝试反射访问字段
                try {
                    Field field = current.getClass().getDeclaredField(key);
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
     * Resolves "${...}" against the response; any other string is returned unchanged. The walk
     * starts at the response with index 1, so the first path segment only names the root and is
     * never looked up. "${r.x.y}" reads field or key x of the response, then y of that, and "${r}"
     * returns the response itself. Later segments descend as in resolveContextPath.
     */
    public static Object resolveResponseTemplate(AdResponse response, String template) {
        if (!template.startsWith("${") || !template.endsWith("}")) {
            return template;
        }

        String path = template.substring(2, template.length() - 1);
        String[] parts = path.split("\\.");

        Object current = response;
        for (int i = 1; i < parts.length && current != null; i++) {
            String key = parts[i];

            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(key);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(key);
                } catch (Exception e) {
                    return null;
                }
            } else {
                // 尝试反射访问字段
                try {
                    Field field = current.getClass().getDeclaredField(key);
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
     * Reports whether every required asset of the response is available. isCheckCache selects
     * FileCache.checkExistCache over FileCache.isCacheReady for every file check, including the
     * media-file fallback. A null response, a failed check or an exception while checking assets
     * gives false.
     */
    public static boolean isResponseReady(AdResponse response,boolean isCheckCache) {
        if (response == null) {
            return false;
        }
        String adType=response.getAdType();
        // 1. 从配置中获取资源类型列表
        JSONArray specificAssetTypes = null;
        try {
            AdFlowConfig config = AdFlowConfig.getInstance();
            JSONObject loadAdConfig = config.getSceneConfig("loadAd");
            // Set once the sub-scene is found, even if it yields an empty list, so the standalone
            // scene is then not consulted.
            boolean foundInSubScene = false;
            // 方式1：从 loadAd 的 subScenes 中查找 asset_download
            if (loadAdConfig != null) {
                JSONArray subScenes = loadAdConfig.optJSONArray("subScenes");
                if (subScenes != null) {
                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject subScene = subScenes.getJSONObject(i);
                        String sceneId = subScene.optString("sceneId");
                        if ("asset_download".equals(sceneId)) {
                            // 从 subScene 中解析资源配置
                            specificAssetTypes = resolveAssetTypes(adType,subScene);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    " >>  Found assetTypes from loadAd subScene: "+(specificAssetTypes != null ? specificAssetTypes.length() : 0)+" types");
                            foundInSubScene = true;
                            break;
                        }
                    }
                }
            }

            // 方式2：独立场景 asset_download
            if (!foundInSubScene) {
                JSONObject assetDownloadConfig = config.getSceneConfig("asset_download");
                // An object-valued assetTypes goes through resolveAssetTypes for ad-type
                // selection. Otherwise optJSONArray gives the array, or null when the key is
                // missing or not an array, and null leads to the media-file fallback.
                if (assetDownloadConfig != null) {
                    // assetTypes 直接在配置的根级别
                    specificAssetTypes = assetDownloadConfig.opt("assetTypes") instanceof JSONObject ?
                            resolveAssetTypes(adType, assetDownloadConfig) :
                            assetDownloadConfig.optJSONArray("assetTypes");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >> Found assetTypes from asset_download scene: "+(specificAssetTypes != null ? specificAssetTypes.length() : 0)+" types");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            " >> [IsReadyApiProvider] No asset_download scene found in config");
                    specificAssetTypes = null;
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"Failed to read asset_download config", e);
            specificAssetTypes = null;
        }
        // Null means no asset list was configured or reading it failed. An empty array is not null
        // and takes the asset-list branch instead.
        if (specificAssetTypes == null) {
            try {
                // 检查媒体文件
                String file = response.getMediaFile();
                // A response without a media file has nothing to wait for and counts as ready.
                // Otherwise the file is checked at 100, the same value realProgress defaults to
                // below.
                if (TextUtils.isEmpty(file)) {
                    return true;
                }

                    // 使用 FileCache 检查缓存状态
                    boolean check = isCheckCache ?
                            FileCache.checkExistCache(100, file) :
                            FileCache.isCacheReady(100, file);

                    if (!check) {
                        return false;
                    }



            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,"checkDefaultResources failed", e);
                return false;
            }
            return true;
        } else {
            try {
                // Converts the configured entries for this response into AssetType objects, each
                // supplying the value, type, minProgress, nullable and completeOnProgress read
                // below.
                ArrayList<AssetType> specificAssetConfigs = AssetType.toAssetTypes(response, specificAssetTypes);

                // 检查每个资源
                for (int i = 0; i < specificAssetConfigs.size(); i++) {
                    AssetType assetConfig = specificAssetConfigs.get(i);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"  >>> start check assetConfig ="+assetConfig.json);
                    String type = assetConfig.type;
                    // Assets whose completeOnProgress is false are not checked, so they never hold
                    // back readiness.
                    if (!assetConfig.completeOnProgress) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "assetConfig is not completeOnProgress, continue");
                        continue;
                    }
                    int minProgress = assetConfig.minProgress;

                    // field 字段内容是否为空
                    Object value = assetConfig.value;
                    // A value counts as empty when it is null or a string of only whitespace, so "
                    // " is empty.
                    boolean valueEmpty = null == value || (value instanceof String && TextUtils.isEmpty(((String) value).trim()));

                    if (valueEmpty) {
                        // For hybrid-template responses, an empty video value is skipped even when
                        // nullable is false.
                        if (TextUtils.equals(type, "video") && HybridTemplateRules.isHybridTemplate(response)) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"field is empty video but webOnly, continue");
                            continue;
                        }
                        // zip + webOnly: 空的 htmlZipUrl 资源不可用
                        if (TextUtils.equals(type, "zip") && HybridTemplateRules.isHybridTemplate(response)) {
                            // 判断是否是 htmlZipUrl 的资源定义
                            boolean htmlZipField;
                            // For hybrid templates, an empty zip fails the response regardless of
                            // nullable if its field is "htmlZipUrl" or ends in ".htmlZipUrl", such
                            // as "ad.htmlZipUrl". Other empty zip fields fall through to the
                            // nullable rule.
                            try {
                                String fieldPath = assetConfig.json.optString("field", "");
                                htmlZipField = "htmlZipUrl".equals(fieldPath) || fieldPath.endsWith(".htmlZipUrl");
                            } catch (Exception ignored) {
                                htmlZipField = false;
                            }
                            if (htmlZipField) {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "webOnly requires hybrid html zip, return false");
                                return false;
                            }
                        }
                        // field 为空，检查 nullable
                        if (assetConfig.nullable) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"field is empty but nullable=true, continue");
                            continue;
                        } else {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"field is empty and nullable=false, return false");
                            return false;
                        }
                    }

                    // Reached only with a non-empty value, so this rejects values that are not
                    // strings, such as a number or JSON object, before the value is used as a URL.
                    if (null == value || !(value instanceof String) || TextUtils.isEmpty(((String) value).trim())) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"field is not valid, return false");
                        return false;
                    }

                    String resourceUrl = (String) value;

                    // 处理 zip 类型
                    if (TextUtils.equals(type, "zip")) {
                        // A zip counts as ready when DownloadCache.isNonEmptyDir accepts the unzip
                        // directory derived from its URL; the file cache is not consulted for
                        // zips.
                        boolean unzipValid = DownloadCache.isNonEmptyDir(DownloadCache.getUnzipDir(resourceUrl));
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"verifyAdResponseWithAssetType, unzipValid = " + unzipValid + "   resourceUrl = " + resourceUrl);
                        if (!unzipValid) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Required zip resource verify failed, url = " + resourceUrl);
                            return false;
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Required zip resource verify success, url = " + resourceUrl);
                        continue;
                    }

                    // Non-video files are checked at 100. A playable video is checked at its
                    // minProgress, e.g. 30 for minProgress 30, while a video VideoUtils reports as
                    // not playable is still checked at 100.
                    boolean isVideo = TextUtils.equals(type, "video");
                    int realProgress = 100;
                    if (isVideo) {
                        boolean canPlayVideo = VideoUtils.canPlayVideo(resourceUrl);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"verifyAdResponseWithAssetType, canPlayVideo = " + canPlayVideo + "   resourceUrl = " + resourceUrl);
                        if (!canPlayVideo) {
                            realProgress = 100;
                        } else {
                            realProgress = minProgress;
                        }

                    }
                    boolean check = isCheckCache ?
                            FileCache.checkExistCache(realProgress, resourceUrl) :
                            FileCache.isCacheReady(realProgress, resourceUrl);
                    if (check) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Required resource verify success, url = " + resourceUrl);
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Required resource verify failed, url = " + resourceUrl);
                        return false;
                    }



                }

                // 所有特定资源检查通过，广告就绪
                return true;




            } catch (Exception e) {
                // The exception is only logged, and the method falls through to return false.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"check resource exception = " + e);
            }

        }
        return false;
    }

    /**
     * Gives the same result as isResponseReady; the two names share one implementation.
     */
    public static boolean isDownloaded(AdResponse response, boolean isCheckCache) {
        return isResponseReady(response, isCheckCache);
    }
}
