/*
 * Decides whether an ad's assets are ready to show, returning ErrorInfo.EMPTY on success or an
 * ErrorInfo carrying a numeric code for the first problem found. checkAssetResources reads
 * asset-type rules from the AdFlowConfig singleton, first from the asset_download sub-scene of the
 * loadAd scene and then from the asset_download scene, with getAssetConfigArray picking the
 * ad-type entry or the default. Without rules it only checks the response's media file in
 * FileCache; with rules it checks each AssetType for emptiness, URL form, zip validity, video
 * playability and cached progress. The resolve methods walk dotted paths through maps, JSON
 * objects and reflected fields, starting from a ComponentContext or from the AdResponse.
 */
package com.vallania.sdk.base.common.util;

import android.text.TextUtils;

import com.vallania.sdk.base.common.download.CacheCheckResult;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.download.ZipUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.VideoUtils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridChecker;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class AdAssetUtils {

    /**
     * 获取特定广告类型的资源配置
     * @param adType 广告类型
     * @param scene asset_download场景配置
     * @return 资源类型数组
     */
    public static JSONArray getAssetConfigArray(String adType, JSONObject scene) {
        // Every path of this method returns a non-null array, so callers get an empty array rather
        // than null when nothing is configured.
        if (scene == null) {
            return new JSONArray();
        }
        try {
            if (scene.has("assetTypes")) {
                Object assetCfg = scene.get("assetTypes");
                if (assetCfg instanceof JSONObject) {
                    JSONObject cfg = (JSONObject) assetCfg;
                    // 尝试获取特定广告类型的配置，如果不存在则使用default配置
                    if (cfg.has(adType)) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 找到广告类型特定资源配置: " + adType);
                        // An exact ad-type key wins over "default": with
                        // {"banner":[...],"default":[...]} and adType "banner", the banner list is
                        // returned. A key whose value is not an array makes getJSONArray throw,
                        // which the catch turns into an empty array.
                        return cfg.getJSONArray(adType);
                    } else if (cfg.has("default")) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 使用默认资源配置");
                        return cfg.getJSONArray("default");
                    }
                } else if (assetCfg instanceof JSONArray) {
                    // 数组格式
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 使用默认数组格式资源配置");

                    // The plain array form applies to every ad type alike.
                    return (JSONArray) assetCfg;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AssetDownloadComponent] 获取资源配置异常", e);
            return new JSONArray();
        }
        // Reached when "assetTypes" is absent, when the keyed object has neither the ad type nor
        // "default", or when the value is neither object nor array.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AssetDownloadComponent] 未找到资源配置，返回空数组");
        return new JSONArray();
    }


    /**
     * 解析值（支持 ${...}、JSONObject{ref}、直接值等）
     */
    public static Object resolveValue(Object value, ComponentContext ctx) {
        // Numbers pass through unchanged.
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof String) {
            String strValue = (String) value;
            // For "${ad.id}" the path becomes "ad.id" and is looked up in the context.
            if (strValue.startsWith("${") && strValue.endsWith("}")) {
                // ${...} 格式
                String path = strValue.substring(2, strValue.length() - 1);
                return resolveContextPath(ctx, path);
            } else {
                // 尝试转换为数字
                try {
                    // "42" gives 42, but "4.5", "abc" and values outside the int range fail to
                    // parse and yield null.
                    return Integer.parseInt(strValue);
                } catch (NumberFormatException e) {
                    // 不是数字，直接返回null，由调用方处理
                    return null;
                }
            }
        } else if (value instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) value;
            // {"ref":"ad.id"} resolves exactly like "${ad.id}"; a JSONObject without "ref", and
            // any other value type, falls through to null.
            if (jsonValue.has("ref")) {
                String path = jsonValue.optString("ref");
                return resolveContextPath(ctx, path);
            }
        }
        return null;
    }

    /**
     * 解析上下文路径
     */
    public static Object resolveContextPath(ComponentContext ctx, String path) {
        // The first segment is a key into the context and the rest walk downward: "ad.meta.id"
        // reads ctx.get("ad"), then "meta", then "id". A null path or context throws
        // NullPointerException here.
        String[] parts = path.split("\\.");
        Object current = ctx.get(parts[0]);

        for (int i = 1; i < parts.length; i++) {
            // A null at any intermediate step ends the walk with null instead of failing.
            if (current == null) {
                return null;
            }
            String part = parts[i];
            if (current instanceof Map) {
                // Keys are matched as Strings, so a map keyed by other types never matches a
                // segment.
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(part);
                } catch (Exception e) {
                    return null;
                }
            } else {
                // 尝试通过反射获取字段值
                try {
                    // getDeclaredField sees only fields declared on the object's own class, so an
                    // inherited field is not found and the walk returns null; setAccessible lets
                    // private fields be read.
                    Field field = current.getClass().getDeclaredField(part);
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
     * 解析模板
     */
    public static Object resolveTemplate(AdResponse adResponse, String template) {
        // A template without the ${...} wrapper is returned unchanged as the string itself.
        if (template.startsWith("${") && template.endsWith("}")) {
            String path = template.substring(2, template.length() - 1);

            // 解析路径
            String[] parts = path.split("\\.");
            Object current = adResponse;

            // The loop starts at index 1, so the first segment only names the root and the walk
            // begins at adResponse: "${adResponse.mMediaFile}" reads the mMediaFile field, and
            // "${adResponse}" returns the response itself.
            for (int i = 1; i < parts.length; i++) {
                if (current == null) {
                    return null;
                }
                String part = parts[i];
                if (current instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) current;
                    current = map.get(part);
                } else if (current instanceof JSONObject) {
                    try {
                        current = ((JSONObject) current).opt(part);
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    // 尝试通过反射获取字段值
                    try {
                        Field field = current.getClass().getDeclaredField(part);
                        field.setAccessible(true);
                        current = field.get(current);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            return current;
        }
        return template;
    }

    /**
     * 资源检查
     *
     * @param adResponse 广告响应
     * @param useAdTypeSpecificConfig 为true时使用同步缓存检查
     * @return 检查结果
     */
    public static ErrorInfo checkAssetResources(AdResponse adResponse, boolean useAdTypeSpecificConfig) {
        // A missing response fails immediately with code 20000 and blank details.
        if (adResponse == null) {
            return ErrorInfo.create(20000, "", "", "", "", 0, false, null, -1);
        }

        String adType = adResponse.getAdType();
        JSONArray assetTypes = null;

        // 1. 尝试从loadAd场景的asset_download子场景获取配置
        try {
            // 1.1 先从AdFlowConfig的loadAd场景中获取asset_download子场景配置
            AdFlowConfig config = AdFlowConfig.getInstance();
            JSONObject loadAdScene = config.getSceneConfig("loadAd");

            if (loadAdScene != null) {
                JSONArray subScenes = loadAdScene.optJSONArray("subScenes");
                if (subScenes != null) {
                    // Only the first sub-scene whose sceneId is asset_download is used. Because
                    // getAssetConfigArray never returns null, finding it skips both the step 1.2
                    // lookup and the media-file fallback, even when the resulting array is empty.
                    for (int i = 0; i < subScenes.length(); i++) {
                        // A non-object element makes getJSONObject throw, which the catch below
                        // turns into the media-file fallback.
                        JSONObject subScene = subScenes.getJSONObject(i);
                        if ("asset_download".equals(subScene.optString("sceneId"))) {
                            assetTypes = getAssetConfigArray(adType, subScene);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >>  Found assetTypes from loadAd subScene: " +
                                    (assetTypes != null ? assetTypes.length() : 0) + " types");
                            break;
                        }
                    }
                }
            }

            // 1.2 如果没找到，尝试从asset_download场景配置中获取
            if (assetTypes == null) {
                JSONObject assetDownloadScene = config.getSceneConfig("asset_download");
                if (assetDownloadScene != null) {
                    // A keyed object goes through getAssetConfigArray; a missing key or another
                    // type gives null, which leads to the default media-file check.
                    assetTypes = assetDownloadScene.optJSONObject("assetTypes") != null
                            ? getAssetConfigArray(adType, assetDownloadScene)
                            : assetDownloadScene.optJSONArray("assetTypes");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >> Found assetTypes from asset_download scene: " +
                            (assetTypes != null ? assetTypes.length() : 0) + " types");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " >> [IsReadyApiProvider] No asset_download scene found in config");
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to read asset_download config", e);
            // Any failure while reading config resets the result so the media-file check runs
            // instead.
            assetTypes = null;
        }

        // 2. 根据配置选择检查方式
        if (assetTypes == null) {
            // 没有assetTypes配置，走defaultResource检查方式
            String mediaFile = "";
            // Initialised before the try so the catch can report whatever media file was read.
            try {
                mediaFile = adResponse.getMediaFile();

                // An empty media file leaves nothing to check and counts as ready.
                if (!TextUtils.isEmpty(mediaFile)) {
                    CacheCheckResult cacheResult;
                    if (useAdTypeSpecificConfig) {
                        // 使用同步版本
                        synchronized (FileCache.class) {
                            // Holding the FileCache class lock makes this check wait for, and
                            // exclude, any other code synchronizing on the same class object.
                            cacheResult = FileCache.checkCache(mediaFile, 100, true);
                        }
                    } else {
                        cacheResult = FileCache.checkCache(mediaFile, 100, false);
                    }

                    // The media file must be fully cached (progress 100); otherwise code 20007 is
                    // returned.
                    if (!cacheResult.success) {
                        int errorCode = 20007;
                        return ErrorInfo.create(errorCode, "", mediaFile, "${adResponse.mMediaFile}", "default", 100, false, null, -1);
                    }
                }
                return ErrorInfo.EMPTY;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkDefaultResources failed", e);
                return ErrorInfo.create(20006, String.valueOf(e), mediaFile, "${adResponse.mMediaFile}", "default", 100, false, null, -1);
            }
        }

        // 3. 有assetTypes配置，按配置检查
        try {
            // AssetType.toAssetTypes turns each config entry into an AssetType whose value comes
            // from this response; entries are checked in list order and the first failure returns.
            ArrayList<AssetType> requiredList = AssetType.toAssetTypes(adResponse, assetTypes);

            for (AssetType requiredType : requiredList) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "  >>> start check assetConfig =" + requiredType.config);
                String type = requiredType.type;
                // Entries with completeOnProgress false get no checks at all.
                if (!requiredType.completeOnProgress) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"assetConfig is not completeOnProgress, continue"});
                    continue;
                }

                // Starts at the entry's minProgress and may be raised to 100 below.
                int progress = requiredType.minProgress;

                Object field = requiredType.value;
                Boolean videoCanPlay = null;
                String url;

                // check field is empty
                boolean isEmpty = field == null || (field instanceof String && TextUtils.isEmpty(((String)field).trim()));

                if (!isEmpty) {
                    // A present value that is not a URL fails with 20002, and non-string values
                    // are reported with an empty string.
                    if (!requiredType.isUrl()) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "field is not valid, return false");
                        int errorCode = 20002;
                        return ErrorInfo.fromConfig(requiredType, errorCode, "", field instanceof String ? (String)field : "", progress, null, -1);
                    } else {
                        // The cast relies on isUrl only accepting Strings; a ClassCastException
                        // would surface as 20006 from the outer catch.
                        url = (String) field;
                    }

                    // check zip is valid
                    if (TextUtils.equals(type, "zip")) {
                        // A valid unzipped file for the URL counts as ready without a
                        // cache-progress check; an invalid one fails with 20003.
                        final boolean unzipValid = ZipUtils.isZipValid(ZipUtils.INSTANCE.getZipFile(url));
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "verifyAdResponseWithAssetTypeResult, unzipValid = " + unzipValid + "   resourceUrl = " + url);
                        if (!unzipValid) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required zip resource verify failed, url = " + url);
                            int errorCode = 20003;
                            return ErrorInfo.fromConfig(requiredType, errorCode, "", url, progress, null, -1);
                        } else {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required zip resource verify success, url = " + url);
                            continue;
                        }
                    } else if (TextUtils.equals(type, "video")) {
                        // Playability is recorded in videoCanPlay so a later failure can report
                        // it.
                        final boolean canPlay = VideoUtils.canPlayVideo(url);
                        videoCanPlay = canPlay;

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "verifyAdResponseWithAssetTypeResult, canPlayVideo = " + canPlay + "   resourceUrl = " + url);

                        // 可播放的视频按配置进度检查，否则要求进度100
                        if (!canPlay) {
                            progress = 100;
                        }
                    } else {
                        // Types other than zip and video must be fully downloaded.
                        progress = 100;
                    }
                }
                else {
                    // An empty video field is accepted when HybridChecker reports the ad as
                    // web-only.
                    boolean allowFallbackWithoutMediaFile = TextUtils.equals(type, "video")
                            && HybridChecker.isWebOnly(adResponse);
                    if (allowFallbackWithoutMediaFile) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"field is empty video but webOnly, continue"});
                        continue;
                    }

                    // For a web-only ad, an empty zip field fails with 20001 only if its field
                    // path is "htmlZipUrl" or ends in ".htmlZipUrl"; other zip fields fall through
                    // to the nullable rule.
                    if (TextUtils.equals(type, "zip") && HybridChecker.isWebOnly(adResponse)) {
                        boolean requiresHtmlZip;
                        try {
                            String fieldPath = requiredType.config.optString("field", "");
                            requiresHtmlZip = "htmlZipUrl".equals(fieldPath) || fieldPath.endsWith(".htmlZipUrl");
                        } catch (Exception e) {
                            // If the entry's config cannot be read, the field is treated as not
                            // the html zip.
                            requiresHtmlZip = false;
                        }
                        if (requiresHtmlZip) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "webOnly requires hybrid html zip, return false");
                            int errorCode = 20001;
                            return ErrorInfo.fromConfig(requiredType, errorCode, "", "", progress, null, -1);
                        }
                    }

                    // make sure field is not null
                    if (!requiredType.nullable) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "field is empty and nullable=false, return false");
                        int errorCode = 20001;
                        return ErrorInfo.fromConfig(requiredType, errorCode, "", "", progress, null, -1);
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "field is empty but nullable=true, continue");
                        continue;
                    }
                }

                // Reaching here means the value was a URL of type video or another non-zip type,
                // because every empty or zip case has already continued or returned.
                CacheCheckResult cacheResult;
                // check resource is cached
                if (useAdTypeSpecificConfig) {
                    // The flag chooses checkCacheStrict over checkCache; both use the progress
                    // computed above as the threshold.
                    cacheResult = FileCache.checkCacheStrict(progress, url);
                } else {
                    cacheResult = FileCache.checkCache(url, progress, false);
                }

                if (!cacheResult.success) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required resource verify failed, url = " + url);

                    // 根据失败类型确定错误码
                    int errorCode;
                    // Failure types 1 to 4 map to codes 20008 to 20011, and any other value,
                    // including 0, maps to 20012.
                    switch (cacheResult.failureType) {
                        case 1:
                            errorCode = 20008;
                            break;
                        case 2:
                            errorCode = 20009;
                            break;
                        case 3:
                            errorCode = 20010;
                            break;
                        case 4:
                            errorCode = 20011;
                            break;
                        default:
                            errorCode = 20012;
                            break;
                    }
                    // 提取重试次数
                    int retryCount = -1; // -1表示无重试
                    // A retry count is only reported for failure type 3 (code 20010); every other
                    // failure reports -1.
                    if (errorCode == 20010) {
                        retryCount = cacheResult.retryCount;
                    }

                    return ErrorInfo.fromConfig(requiredType, errorCode, cacheResult.failureMessage, url, progress, videoCanPlay, retryCount);
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Required resource verify success, url = " + url);
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "check resource exception = " + e);
            // Any exception during the per-entry checks, such as a failing conversion or cast,
            // ends the check with 20006 and the exception text.
            return ErrorInfo.create(20006, String.valueOf(e), "", "", "", 0, false, null, -1);
        }
        // Every entry either passed or was skipped, so the ad is ready.
        return ErrorInfo.EMPTY;
    }

}
