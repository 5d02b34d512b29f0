/*
 * Answers whether a stored ad response is ready to show. execute dispatches to one of several
 * checks based on the method name. A response comes either from the request extras and component
 * context or from the ad response store by placement id. Each path reports a boolean or an
 * exception through the caller's callback. The full path, fullCheck, applies expiry, download,
 * render and custom field conditions in that order, each switched by a flag in a JSON config; the
 * light path, quickCheck, tests only expiry. The config used by checkWithConfig and checkForShow
 * is read from the flow configuration and kept in two instance fields for up to an hour.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdResponseStore;
import com.vallania.sdk.base.common.campaign.db.CampaignInsertListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The checks are static helpers, so they can be called without an instance; only method dispatch
 * and the config cache in getIsReadyConfig need one.
 */
public class IsReadyApiProvider implements ApiProvider {

    /**
     * Last config returned by getIsReadyConfig; null means nothing has been loaded yet and forces
     * a load on the next call.
     */
    public JSONObject cachedConfig = null;
    /**
     * Wall-clock milliseconds of the last refresh of cachedConfig; it stays 0 until the first
     * load.
     */
    public long cacheTime = 0;

    /**
     * Returns the first response the store lists for the placement, or null when the list is empty
     * or the lookup throws, so callers treat a store error the same as having no ad.
     */
    public static AdResponse findAdResponse(String placementId) {
        try {
            // 根据placementId查找
            List<AdResponse> adResponsesByPosition = AdResponseStore.Companion.getInstance().getAdResponsesByPosition(1, placementId);
            if (!adResponsesByPosition.isEmpty()) {
                return adResponsesByPosition.get(0);
            }

            return null;

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "findAdResponseFromActiveSessions failed", e);
        }

        return null;
    }

    /**
     * 通过数据库查询检查单个adResponse
     * @param placementId 广告位置ID
     * @param callback 检查结果回调
     * 同步查询
     */
    public static void checkFromDatabaseSync(String placementId, final ApiResultCallback callback) {
        // Reports through the callback on the calling thread rather than returning a value. With
        // no stored response, or when anything throws, the callback receives false. A null
        // callback is accepted and simply skips the report.
        try {
            List<AdResponse> adResponsesByPosition = AdResponseStore.Companion.getInstance().getAdResponsesByPosition(10, placementId);
            if (adResponsesByPosition.isEmpty()) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }

            // Only the first listed response is checked, even when the store returns several.
            AdResponse adResponse = adResponsesByPosition.get(0);

            JSONObject config;
            try {
                config = new JSONObject("\"isReady\": {\n" +
                        "        \"sceneId\": \"is_ready_scene\",\n" +
                        "        \"sceneName\": \"广告就绪检查\",\n" +
                        "        \"priority\": 1,\n" +
                        "        \"isReadyConfig\": {\n" +
                        "          \"checkExpire\": true,\n" +
                        "          \"checkDownload\": true,\n" +
                        "          \"checkRender\": false,\n" +
                        "          \"checkInstall\": true,\n" +
                        "          \"checkCustom\": true,\n" +
                        "          \"customConditions\": [\n" +
                        "            {\n" +
                        "              \"type\": \"field_check\",\n" +
                        "              \"field\": \"mAdType\",\n" +
                        "              \"operator\": \"equals\",\n" +
                        "              \"expectedValue\": \"rewarded_video\"\n" +
                        "            }\n" +
                        "          ]\n" +
                        "        }\n" +
                        "      },\n");
            } catch (Exception e) {
                // If the text cannot be parsed, an empty config is used, and fullCheck falls back
                // to its defaults: expiry and download are checked, render and custom conditions
                // are not.
                config = new JSONObject();
            }

            // No component context is passed, so a failure here records no fail_stash entries and
            // the tracking event carries a null context; force is false for the download check.
            boolean readyResult = fullCheck(adResponse, config, null, false);
            if (callback != null) {
                callback.onResult(readyResult);
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabaseSync failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * 快速检查（仅内存判断）
     * - 检查广告是否未过期
     * - 不进行磁盘文件存在性检查
     */
    public static boolean quickCheck(AdResponse adResponse) {
        // The response must be non-null, because its id is read before any check. DownloadChecker
        // is not called, so expiry alone decides the result.
        VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Quick check for adResponse = " + adResponse.getId());

        // 基础内存检查：仅检查过期
        if (adResponse.isExpire()) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Campaign is expired");
            return false;
        }

        VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Quick check passed, isReady = true");
        return true;
    }

    /**
     * 完整检查（包含磁盘文件检查）
     * - 通过配置中的 checkDownload 和 checkRender 控制下载和渲染检查
     */
    public static boolean fullCheck(AdResponse adResponse, JSONObject config, ComponentContext componentContext, boolean force) {
        // Checks run in a fixed order, and the first failure returns false without running the
        // rest; for example, an expired response whose downloads are missing is reported as
        // expire, not download. The component context may be null: no failure reason is then
        // recorded, but the tracking event is still sent. Any exception inside the checks is
        // logged and reported as not ready.
        VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Full check for adResponse = " + adResponse.getId());

        try {
            // 检查adResponse是否过期
            boolean checkExpire = config.optBoolean("checkExpire", true);
            if (checkExpire && adResponse.isExpire()) {
                // Stores the failure reason and the response's expiry value under two fixed keys;
                // download and render failures write the same two keys with their own reason.
                if(componentContext != null){
                    componentContext.put("fail_stash","expire");
                    componentContext
                            .put(
                                    "fail_stash_cache_time",
                                    adResponse.getExpire());
                }
                TrackManager.getInstance()
                        .track(new TrackEventData(adResponse, componentContext, "ad_expire"));
                VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Campaign is expired");
                return false;
            }

            // The download check is on by default; force is passed unchanged to DownloadChecker.
            boolean checkDownload = config.optBoolean("checkDownload", true);
            if (checkDownload) {
                if (!DownloadChecker.isDownloadReady(adResponse, force)) {
                    if(componentContext != null){
                        componentContext.put("fail_stash","download");
                        componentContext
                                .put(
                                        "fail_stash_cache_time",
                                        adResponse.getExpire());
                    }
                    TrackManager.getInstance()
                            .track(new TrackEventData(adResponse, componentContext, "ad_download_fail"));
                    VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Download not ready");
                    return false;
                }
            }

            // The render check is off by default; when it is on, it fails only if reading the
            // template URL throws.
            boolean checkRender = config.optBoolean("checkRender", false);
            if (checkRender) {
                try {
                    // 仅读取模板地址，结果未使用
                    TextUtils.isEmpty(adResponse.getTemplateUrl());
                } catch (Exception e) {
                    VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkRenderReady failed", e);
                    if(componentContext != null){
                        componentContext.put("fail_stash","render");
                        componentContext
                                .put(
                                        "fail_stash_cache_time",
                                        adResponse.getExpire());
                    }
                    TrackManager.getInstance()
                            .track(new TrackEventData(adResponse, componentContext, "ad_render_fail"));
                    VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Render not ready");
                    return false;
                }
            }

            // 预留接口：检查安装状态 (checkInstall) - 暂不实现
            config.optBoolean("checkInstall", false);
            ConcurrentHashMap installStates = AdResponseValidator.installStates;

            // 检查自定义条件
            boolean checkCustom = config.optBoolean("checkCustom", false);
            // Custom conditions are off by default. Unlike the earlier checks, a custom failure
            // writes no fail_stash entry and sends no tracking event.
            if (checkCustom) {
                if (!checkCustomConditions(adResponse, config)) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Custom check failed");
                    return false;
                }
            }

            VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] All checks passed, isReady = true");
            return true;

        } catch (Exception e) {
            // This uses the plain log event rather than the throwable one, so only the exception's
            // toString reaches the log.
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] performIsReadyCheck failed: " + e);
            return false;
        }
    }

    /**
     * 检查自定义条件
     */
    public static boolean checkCustomConditions(AdResponse adResponse, JSONObject config) {
        // Conditions are combined with AND: the first failing one returns false. A config with no
        // customConditions array passes, and an entry with an empty field name is skipped rather
        // than failed. Any exception, such as an array item that is not an object, fails the whole
        // check.
        try {
            JSONArray customConditions = config.optJSONArray("customConditions");
            if (customConditions == null) return true;

            for (int i = 0; i < customConditions.length(); i++) {
                JSONObject condition = customConditions.getJSONObject(i);
                String type = condition.optString("type");
                String field = condition.optString("field");
                // A missing operator means equals; a missing expectedValue gives null from opt.
                String operator = condition.optString("operator", "equals");
                Object expectedValue = condition.opt("expectedValue");

                if (TextUtils.isEmpty(field)) continue;

                // Field names are resolved by getFieldValue, so an unknown name goes through
                // reflection and yields null when no getter exists; against a non-null
                // expectedValue, that condition then fails.
                Object actualValue = getFieldValue(adResponse, field);
                if (!evaluateCondition(actualValue, operator, expectedValue)) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Custom condition failed: " + field + " " + operator + " " + expectedValue);
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkCustomConditions failed", e);
            return false;
        }
    }

    /**
     * 评估条件
     */
    public static boolean evaluateCondition(Object actualValue, String operator, Object expectedValue) {
        // A null actual value matches only a null expected value, whatever the operator; for
        // example, equals with expectedValue absent passes for a null field.
        if (actualValue == null) return expectedValue == null;

        try {
            switch (operator) {
                case "equals":
                    // equals uses the boxed type's own equals, so an Integer 5 does not equal a
                    // Long 5 or the string "5".
                    return actualValue.equals(expectedValue);
                case "not_equals":
                    return !actualValue.equals(expectedValue);
                case "contains":
                    // String operators compare the toString forms, so an actual "rewarded_video"
                    // contains "video" is true. A null expectedValue throws here and is caught
                    // below as false.
                    return actualValue.toString().contains(expectedValue.toString());
                case "not_contains":
                    return !actualValue.toString().contains(expectedValue.toString());
                case "starts_with":
                    return actualValue.toString().startsWith(expectedValue.toString());
                case "ends_with":
                    return actualValue.toString().endsWith(expectedValue.toString());
                case "greater_than":
                    // Numbers are compared as doubles: an Integer 5 against a Double 3.5 gives 5.0
                    // > 3.5, which is true. A non-number on either side gives false.
                    if (actualValue instanceof Number && expectedValue instanceof Number) {
                        return ((Number) actualValue).doubleValue() > ((Number) expectedValue).doubleValue();
                    }
                    return false;
                case "less_than":
                    if (actualValue instanceof Number && expectedValue instanceof Number) {
                        return ((Number) actualValue).doubleValue() < ((Number) expectedValue).doubleValue();
                    }
                    return false;
                // empty and not_empty ignore expectedValue and test the toString form of the
                // non-null actual value.
                case "empty":
                    return TextUtils.isEmpty(actualValue.toString());
                case "not_empty":
                    return !TextUtils.isEmpty(actualValue.toString());
                // An unrecognised operator is treated as equals.
                default:
                    return actualValue.equals(expectedValue);
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] evaluateCondition failed: " + e);
            return false;
        }
    }

    /**
     * 获取字段值（未知字段使用反射）
     */
    public static Object getFieldValue(AdResponse adResponse, String fieldName) {
        // Known names map directly to getters; any other name is turned into a getter name and
        // looked up by reflection. Returns null for a null response, when no matching getter
        // exists, or when the getter throws.
        if (adResponse == null) return null;

        switch (fieldName) {
            // 基础字段
            case "mId":
                return adResponse.getId();
            case "mAdUnitId":
                return adResponse.getAdUnitId();
            case "mAdGroupId":
                return adResponse.getAdGroupId();
            case "mAdType":
                return adResponse.getAdType();

            // 状态字段
            case "mStatus":
                return adResponse.getStatus();
            case "mExpire":
                return adResponse.getExpire();
            case "mCreateTime":
                return adResponse.getCreateTime();

            // 内容字段
            case "mBundle":
                return adResponse.getBundle();
            case "mImpurl":
                return adResponse.getImpurls();
            case "mTemplateUrl":
                return adResponse.getTemplateUrl();
            case "mEndCardUrl":
                return adResponse.getTemplateUrl();

            // 广告类型特有字段
            case "mExtendType":
                return adResponse.getExtendType();
            case "mPrice":
                return adResponse.getPrice();
            case "mCountdown":
                return adResponse.getCountdown();
            case "mVideoDuration":
                return adResponse.getVideoDuration();

            // 复杂对象元数据
            case "mMediaFile":
                return adResponse.getMediaFile();

            default:
                // 尝试直接反射 getter 方法
                try {
                    // Drops a leading m when more characters follow, then upper-cases the first
                    // letter. For example, mAdType becomes AdType and then getAdType, price
                    // becomes getPrice, and a bare m stays m and becomes getM.
                    String getterName = "get" + (fieldName.startsWith("m") && fieldName.length() > 1?
                            fieldName.substring(1) : fieldName).substring(0, 1).toUpperCase() +
                            (fieldName.startsWith("m") && fieldName.length() > 1?
                                    fieldName.substring(1) : fieldName).substring(1);
                    // getMethod finds only public methods with no parameters, including inherited
                    // ones.
                    java.lang.reflect.Method getter = adResponse.getClass().getMethod(getterName);
                    return getter.invoke(adResponse);
                } catch (Exception e) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Failed to get field value: " + fieldName);
                    return null;
                }
        }
    }

    /**
     * 提取AdResponse - 从extras或componentContext中提取
     */
    public static AdResponse extractAdResponse(HashMap extras, ComponentContext componentContext) {
        // extras wins when it holds an AdResponse under adResponse; otherwise the context value is
        // cast. A context value of another type, or a null extras or context, raises an exception
        // that is logged and turned into null.
        try {
            // 优先从extras中获取
            Object adResponseObj = extras.get("adResponse");
            if (adResponseObj instanceof AdResponse) {
                return (AdResponse) adResponseObj;
            }

            Object instance = componentContext.get("adResponse");
            return (AdResponse) instance;

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] extractAdResponse failed: " + e);
        }
        return null;
    }

    /**
     * 提取unitId - 从extras或componentContext中提取
     */
    public static String extractUnitId(HashMap extras, ComponentContext componentContext) {
        // A String under unitId in extras is preferred. Otherwise the unitId field is read by
        // reflection from the context's default_ad_model object. getDeclaredField looks only at
        // that object's own class, not its superclasses, so a model that inherits the field ends
        // in a logged exception and null.
        try {
            // 优先从extras中获取
            Object unitIdObj = extras.get("unitId");
            if (unitIdObj instanceof String) {
                return (String) unitIdObj;
            }

            Object adModel = componentContext.get("default_ad_model");
            if(adModel == null){
                return null;
            }
            Field unitId = adModel.getClass().getDeclaredField("unitId");
            // setAccessible lets a private field be read; a value that is not a String fails the
            // cast and also ends in null.
            unitId.setAccessible(true);
            return (String)unitId.get(adModel);

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] extractUnitId failed: " + e);
        }
        return null;
    }

    /**
     * Builds one extras map, then dispatches on method. Param entries go in first and request
     * params second, so on a duplicate key the request value wins. Each branch reports once
     * through the callback: a boolean for a completed check, an exception for bad input or
     * failure. Only an exception escaping the dispatch itself, such as a null method, is logged
     * without a callback.
     */
    @Override
    public final void execute(String method, Object param, ApiRequest request, ComponentContext componentContext, boolean force, ApiResultCallback callback) {
        try {
            // 合并param和请求参数中的数据
            HashMap<String, Object> extras = new HashMap<>();
            // 如果param是Map，也合并进去
            if (param instanceof Map) {
                extras.putAll((Map<String, Object>) param);
            }
            if (request != null && request.params != null) {
                extras.putAll(request.params);
            }

            // 根据method调用相应的方法
            switch (method) {
                case "checkForShow":
                    checkForShow(extras, componentContext, callback);
                    break;
                case "checkForDeveloper":
                    checkForDeveloper(extras, componentContext, callback);
                    break;
                // checkFromMemory needs a response in the extras or context and reports false, not
                // an exception, when none is found; it tests only expiry.
                case "checkFromMemory":
                    try {
                        AdResponse adResponse = extractAdResponse(extras, componentContext);
                        if (adResponse == null) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            return;
                        }
                        boolean readyResult5 = quickCheck(adResponse);
                        if (callback != null) {
                            callback.onResult(readyResult5);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromMemory failed", e);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                    break;
                // checkFromDatabase looks the response up by placement id instead, and runs
                // fullCheck with no context.
                case "checkFromDatabase":
                    try {
                        String placementId = extractUnitId(extras, componentContext);
                        if (TextUtils.isEmpty(placementId)) {
                            if (callback != null) {
                                callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                            }
                            return;
                        }
                        checkFromDatabaseSync(placementId, callback);
                    } catch (Exception e) {
                        VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabase failed", e);
                        if (callback != null) {
                            callback.onResult(e);
                        }
                    }
                    break;
                // check uses the fixed config below rather than the cached flow config, and never
                // forces the download check.
                case "check":
                    try {
                        AdResponse adResponse = extractAdResponse(extras, componentContext);
                        if (adResponse == null) {
                            if (callback != null) {
                                callback.onResult(new IllegalArgumentException("AdResponse is null"));
                            }
                            return;
                        }
                        JSONObject config;
                        try {
                            config = new JSONObject("\"isReady\": {\n" +
                                    "        \"sceneId\": \"is_ready_scene\",\n" +
                                    "        \"sceneName\": \"广告就绪检查\",\n" +
                                    "        \"priority\": 1,\n" +
                                    "        \"isReadyConfig\": {\n" +
                                    "          \"checkExpire\": true,\n" +
                                    "          \"checkDownload\": true,\n" +
                                    "          \"checkRender\": false,\n" +
                                    "          \"checkInstall\": true,\n" +
                                    "          \"checkCustom\": true,\n" +
                                    "          \"customConditions\": [\n" +
                                    "            {\n" +
                                    "              \"type\": \"field_check\",\n" +
                                    "              \"field\": \"mAdType\",\n" +
                                    "              \"operator\": \"equals\",\n" +
                                    "              \"expectedValue\": \"rewarded_video\"\n" +
                                    "            }\n" +
                                    "          ]\n" +
                                    "        }\n" +
                                    "      },\n");
                        } catch (Exception e) {
                            // Same empty-config fallback as in checkFromDatabaseSync.
                            config = new JSONObject();
                        }
                        boolean readyResult = fullCheck(adResponse, config, componentContext, false);
                        if (callback != null) {
                            callback.onResult(readyResult);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReady failed", e);
                        if (callback != null) {
                            callback.onResult(e);
                        }
                    }
                    break;
                // checkWithConfig is the only branch that passes the caller's force flag on to
                // fullCheck.
                case "checkWithConfig":
                    // 支持根据流程配置检查
                    try {
                        AdResponse adResponse = extractAdResponse(extras, componentContext);
                        if (adResponse == null) {
                            if (callback != null) {
                                callback.onResult(new IllegalArgumentException("AdResponse is null"));
                            }
                            return;
                        }
                        JSONObject config = getIsReadyConfig();
                        boolean readyResult = fullCheck(adResponse, config, componentContext, force);
                        if (callback != null) {
                            callback.onResult(readyResult);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyWithConfig failed", e);
                        if (callback != null) {
                            callback.onResult(e);
                        }
                    }
                    break;
                // An unknown method is reported as an IllegalArgumentException naming the method.
                default:
                    String message = "not support method:" + method;
                    VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, message);
                    if (callback != null) {
                        callback.onResult(new IllegalArgumentException(message));
                    }
                    break;
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] execute failed: " + e);
        }
    }

    /**
     * 获取配置（带缓存）
     */
    public final JSONObject getIsReadyConfig() {

        // Refreshes when nothing is cached or the cache is more than 3,600,000 ms (one hour) old.
        // For example, after a load at t=0, a call at t=3,600,000 still returns the cache and a
        // call at t=3,600,001 reloads. Only the isReadyConfig object inside the isReady scene is
        // kept, so fullCheck reads its keys directly.
        long now = System.currentTimeMillis();
        // 每小时刷新一次配置
        if (cachedConfig == null || (now - cacheTime) > 3600000) {
            try {
                AdFlowConfig configManager = AdFlowConfig.getInstance();
                JSONObject sceneConfig = configManager.getSceneConfig("isReady");
                cachedConfig = sceneConfig != null ? sceneConfig.optJSONObject("isReadyConfig") : null;
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to read isReady config", e);
                cachedConfig = null;
            }

            // When the flow config has no such scene, or reading it failed, the fixed text below
            // is used, with an empty object if that cannot be parsed, so the returned config is
            // never null.
            if (cachedConfig == null) {
                try {
                    cachedConfig = new JSONObject("\"isReady\": {\n" +
                            "        \"sceneId\": \"is_ready_scene\",\n" +
                            "        \"sceneName\": \"广告就绪检查\",\n" +
                            "        \"priority\": 1,\n" +
                            "        \"isReadyConfig\": {\n" +
                            "          \"checkExpire\": true,\n" +
                            "          \"checkDownload\": true,\n" +
                            "          \"checkRender\": false,\n" +
                            "          \"checkInstall\": true,\n" +
                            "          \"checkCustom\": true,\n" +
                            "          \"customConditions\": [\n" +
                            "            {\n" +
                            "              \"type\": \"field_check\",\n" +
                            "              \"field\": \"mAdType\",\n" +
                            "              \"operator\": \"equals\",\n" +
                            "              \"expectedValue\": \"rewarded_video\"\n" +
                            "            }\n" +
                            "          ]\n" +
                            "        }\n" +
                            "      },\n");
                } catch (Exception e) {
                    cachedConfig = new JSONObject();
                }
            }
            // The timestamp is updated even when the fallback was used, so a missing scene is not
            // looked up again until the hour has passed.
            cacheTime = now;
            VallaniaLog.log(AdLogEvent.CUSTOM, "IsReadyApiProvider >> [IsReadyApiProvider] Refreshed isReady config cache");
        }
        return cachedConfig;
    }

    /**
     * Prefers a response already listed in the store for the placement and checks it fully, with
     * the cached config and no forced download. When none is listed, it falls back to
     * checkFromDatabaseSync, whose checks run with the fixed config and without the context.
     */
    public final void checkForShow(HashMap extras, ComponentContext componentContext, final ApiResultCallback callback) {
        try {
            String placementId = extractUnitId(extras, componentContext);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                    return;
                }
                return;
            }

            AdResponse adResponse = findAdResponse(placementId);
            if (adResponse == null) {
                // 未找到活跃Session中的广告，查询数据库
                checkFromDatabaseSync(placementId, callback);
                return;
            }

            JSONObject config = getIsReadyConfig();
            boolean readyResult = fullCheck(adResponse, config, componentContext, false);

            if (callback != null) {
                callback.onResult(readyResult);
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForShow failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }


    /**
     * Gives a lighter answer than checkForShow: only expiry is tested. The response checked is the
     * listed one or, failing that, the first valid campaign the store returns asynchronously. On
     * the async path this method returns before the callback runs, and the listener fires the
     * callback later.
     */
    public final void checkForDeveloper(HashMap extras, ComponentContext componentContext, final ApiResultCallback callback) {
        try {
            String placementId = extractUnitId(extras, componentContext);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                    return;
                }
                return;
            }

            AdResponse adResponse = findAdResponse(placementId);
            if (adResponse == null) {
                // 未找到活跃Session中的广告，查询数据库
                AdResponseStore.Companion.getInstance().getValidCampaignsByPositionAsync(placementId, new CampaignInsertListener()     {
                    @Override
                    public void onSuccess(Serializable data) {
                        List<AdResponse> validCampaigns = (List<AdResponse>) data;
                        try {
                            if (!validCampaigns.isEmpty()) {
                                // 快速检查（仅检查过期）
                                boolean readyResult = quickCheck(validCampaigns.get(0));
                                if (callback != null) {
                                    callback.onResult(readyResult);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [IsReadyApiProvider] getValidCampaignsByPositionAsync onComplete call back failed: " + e);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
                return;
            } else {
                boolean readyResult = quickCheck(adResponse);
                if (callback != null) {
                    callback.onResult(readyResult);
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForDeveloper failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }
}
