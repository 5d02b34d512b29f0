/*
 * Works out which asset files an ad needs and checks that they are downloaded, and resolves
 * reference strings against context objects. checkAdResources looks for the asset_download
 * configuration, first as a sub-scene of the "loadAd" scene and then as a standalone scene.
 * getAssetTypesConfig narrows that configuration to the ad's type, and each required URL is then
 * verified with FileCache. With no configuration only the ad's media file is verified.
 * resolveValue, resolveRefPath and resolveTemplate walk dotted paths through maps, JSON objects
 * and declared fields, and return null when a step is missing.
 */
package com.vallania.sdk.base.common.util;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.text.TextUtils;

import com.vallania.sdk.base.common.MessageFormatter;
import com.vallania.sdk.base.common.download.FileCache;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.config.AssetType;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AssetDownloadUtil {
    /**
     * Accepts either an object keyed by ad type, with "default" as fallback, or a bare array used
     * for every type. Never returns null. A null subScene, no match, or an exception (for example
     * a matching key whose value is not an array) each yield an empty array.
     */
    public static JSONArray getAssetTypesConfig(String adType, JSONObject subScene) {
        try {
            if (subScene == null) {

                return new JSONArray();
            }

            if (subScene.has("assetTypes")) {
                Object assetTypes = subScene.get("assetTypes");

                if (assetTypes instanceof JSONObject) {
                    JSONObject assetTypesObj = (JSONObject) assetTypes;

                    if (assetTypesObj.has(adType)) {
                        VallaniaLog.log(CUSTOM, "    >> [AssetDownloadComponent] 找到广告类型特定资源配置: " + adType);
                        return assetTypesObj.getJSONArray(adType);
                    } else if (assetTypesObj.has("default")) {
                        VallaniaLog.log(CUSTOM, "    >> [AssetDownloadComponent] 使用默认资源配置");
                        return assetTypesObj.getJSONArray("default");
                    }
                } else if (assetTypes instanceof JSONArray) {
                    // 兼容直接数组格式
                    VallaniaLog.log(CUSTOM, "    >> [AssetDownloadComponent] 使用默认数组格式资源配置");
                    return (JSONArray) assetTypes;
                }
            }

            // 默认返回空数组
            VallaniaLog.log(CUSTOM, "    >> [AssetDownloadComponent] 未找到资源配置，返回空数组");
            return new JSONArray();

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "    >> [AssetDownloadComponent] 获取资源配置异常", e);
            return new JSONArray();
        }
    }

    /**
     * 解析值，支持数字和上下文引用
     */
    public  static Object resolveValue(Object value, ComponentContext context) {
        // Examples: 5 returns 5 and "42" returns Integer 42. "${adResponse.id}" and
        // {"ref":"adResponse.id"} both resolve the path adResponse.id. "4.5", a non-numeric string
        // or any other type gives null.
        if (value instanceof Number) {
            return value;
        }

        if (value instanceof String) {
            String strValue = (String) value;

            // 处理 ${...} 格式的引用
            if (strValue.startsWith("${") && strValue.endsWith("}")) {
                String path = strValue.substring(2, strValue.length() - 1);
                return resolveRefPath(path, context);
            }

            // 尝试解析为数字
            try {
                return Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                // 忽略解析错误
            }
        }

        if (value instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) value;
            if (jsonValue.has("ref")) {
                String path = jsonValue.optString("ref");
                return resolveRefPath(path, context);
            }
        }

        return null;
    }

    /**
     * 从上下文中解析路径
     */
    public static Object resolveRefPath(String path, ComponentContext context) {
        // The first segment is a context key. Each later segment indexes a Map, reads a JSONObject
        // member with opt, or reads a field by reflection. getDeclaredField sees only fields
        // declared on the object's own class, so an inherited field gives null. Example:
        // "adResponse.id" reads context "adResponse" and then its id field.
        String[] parts = path.split("\\.");
        Object current = context.get(parts[0]);

        // A null at any step ends the walk with null instead of throwing.
        for (int i = 1; i < parts.length; i++) {
            if (current == null) {
                return null;
            }

            String part = parts[i];

            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(part);
                } catch (Exception e) {
                    return null;
                }
            } else {
                try {
                    java.lang.reflect.Field field = current.getClass().getDeclaredField(part);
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
     * 解析模板字符串，如 ${adResponse.id}
     */
    public  static Object resolveTemplate(AdResponse adResponse, String template) {
        // Strings not wrapped in ${...} come back unchanged.
        if (!template.startsWith("${") || !template.endsWith("}")) {
            return template;
        }

        String path = template.substring(2, template.length() - 1);
        String[] parts = path.split("\\.");

        // The walk starts at adResponse and skips the first segment whatever it says. So "${x.id}"
        // reads the same field as "${adResponse.id}", and "${adResponse}" returns adResponse
        // itself.
        Object current = adResponse;
        // 跳过第一部分（"adResponse"）
        for (int i = 1; i < parts.length; i++) {
            if (current == null) {
                return null;
            }

            String part = parts[i];

            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof JSONObject) {
                try {
                    current = ((JSONObject) current).opt(part);
                } catch (Exception e) {
                    return null;
                }
            } else {
                try {
                    java.lang.reflect.Field field = current.getClass().getDeclaredField(part);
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
      * Returns true when every required asset passes FileCache verification, using the strict
      * variant when isCheckParsedFile is set. A null ad or any exception during checking gives
      * false.
      */
     public static boolean checkAdResources(AdResponse adResponse, boolean isCheckParsedFile) {
        if(adResponse == null){
            return false;
        }
        String adType = adResponse.getAdType();
        // 1. 读取 assetTypes 配置 - 优先从 loadAd.subScenes 中查找包含 assetTypes 的子场景
        JSONArray assetTypes = null;
        try {
            AdFlowConfig config = AdFlowConfig.getInstance();

            // 优先从 loadAd.subScenes 中查找 asset_download 子场景
            JSONObject loadAdScene = config.getSceneConfig("loadAd");
            // Stops at the first sub-scene whose sceneId is asset_download. Because
            // getAssetTypesConfig never returns null, finding that sub-scene skips the standalone
            // scene below, even when its list for this ad type is empty.
            if (loadAdScene != null) {
                JSONArray subScenes = loadAdScene.optJSONArray("subScenes");
                if (subScenes != null) {
                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject subScene = subScenes.getJSONObject(i);
                        String sceneId = subScene.optString("sceneId");

                        if ("asset_download".equals(sceneId)) {
                            assetTypes =getAssetTypesConfig(adType,subScene);
                            VallaniaLog.log(CUSTOM," >>  Found assetTypes from loadAd subScene: " +
                                    (assetTypes != null ? assetTypes.length() : 0) + " types");
                            break;
                        }
                    }
                }
            }

            // 如果loadAd子场景中没有找到，再查找独立的 asset_download 场景
            if (assetTypes == null) {
                JSONObject assetDownloadScene = config.getSceneConfig("asset_download");
                if (assetDownloadScene != null) {
                    // An object-valued assetTypes is narrowed by ad type. Otherwise the value is
                    // read as an array, and optJSONArray gives null when it is neither, which
                    // leads to the media-file check.
                    assetTypes = assetDownloadScene.optJSONObject("assetTypes") != null
                            ? getAssetTypesConfig(adType, assetDownloadScene)
                            : assetDownloadScene.optJSONArray("assetTypes");
                    VallaniaLog.log(CUSTOM," >> Found assetTypes from asset_download scene: " +
                            (assetTypes != null ? assetTypes.length() : 0) + " types");
                } else {
                    VallaniaLog.log(CUSTOM," >> [IsReadyApiProvider] No asset_download scene found in config");
                }
            }
        } catch (Exception error) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE,"Failed to read asset_download config", error);
            // A failure while reading the configuration falls back to the media-file check instead
            // of failing.
            assetTypes = null;
        }

        // 2. 检查文件是否存在 - 使用配置驱动的资源类型管理
        if (assetTypes==null) {
            try {
                String adUrl = adResponse.getMediaFile();
                if(TextUtils.isEmpty(adUrl)){
                    return true;
                }
                boolean adParsedVerified=false;
                if (isCheckParsedFile) {
                   adParsedVerified = FileCache.verifyStrict(100,adUrl);
                } else {
                    adParsedVerified = FileCache.verify(100,adUrl);
                }
                if(!adParsedVerified){
                    return false;
                }
            } catch (Exception error) {
                VallaniaLog.log(CUSTOM_WITH_THROWABLE,"checkDefaultResources failed", error);
                return false;
            }
        } else {
            try {
                // An empty list leaves the loop with nothing to check, so the method returns true.
                ArrayList<AssetType> assetConfigs = AssetType.toAssetTypes(adResponse,assetTypes);
       
                for (int i =0 ; i < assetConfigs.size(); i++) {
                    AssetType assetConfig= assetConfigs .get(i);
                    VallaniaLog.log(CUSTOM,"  >>> start check assetConfig ="+assetConfig.config);
                    // Entries whose completeOnProgress is false are not required and are skipped.
                    if (!assetConfig.completeOnProgress) {
                        VallaniaLog.log(CUSTOM,new Object[]{"assetConfig is not completeOnProgress, continue"});
                        continue;
                    }
                    int minProgress = assetConfig.minProgress;
                    Object value = assetConfig.value;
                    // 只接受非空字符串
                    boolean valid = value instanceof String && !TextUtils.isEmpty((String) value);
                      if (!valid) {
                          VallaniaLog.log(CUSTOM,new Object[]{"field is not valid, return false"});
                          return false;
                      } 
                      String url = (String) value;
                      // Checking stops at the first URL that fails, and later assets are not
                      // examined.
                      boolean verified = isCheckParsedFile ? FileCache.verifyStrict(minProgress,url) :  FileCache.verify(minProgress,url);

                      if (!verified) {
                          VallaniaLog.log(CUSTOM,"Required resource verify failed, url = "+url);
                          return false;
                      } else {
                          VallaniaLog.log(CUSTOM,"Required resource verify success, url = "+url);
                      }
                }
            } catch (Exception error) {
                    VallaniaLog.log(CUSTOM,MessageFormatter.format("check resource exception = ", error));
                    return false;
            }
        } 
        // Reached only when every required asset passed or was skipped.
        return true;
    }
}
