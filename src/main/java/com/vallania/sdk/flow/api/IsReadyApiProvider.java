/*
 * Answers whether a stored ad response is ready to show, for check methods that a flow calls by
 * name. execute merges the call parameters and dispatches on the method name. Each check finds an
 * AdResponse in the parameters, the component context or AdResponseStore, then runs either
 * quickCheck (expiry only) or fullCheck. fullCheck tests expiry, assets, render and custom field
 * conditions according to a JSON config. Results reach the ApiResultCallback as a Boolean, or as
 * an exception for unusable input, and fullCheck writes the failing step's reason into the
 * context. The scene config from AdFlowConfig is cached per instance for an hour in cachedConfig
 * and lastRefreshTime.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AdResponseStore;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdAssetUtils;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.common.util.ErrorInfo;
import com.vallania.sdk.base.common.util.ShowFailedDetailHelper;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.dravivan.sdk.ad.video.ErrorFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the config cache used by getReadyConfig; the static helpers need no
 * instance.
 */
public class IsReadyApiProvider implements ApiProvider {
    
    /**
     * Prefixed to most log messages written by quickCheck, fullCheck and the condition helpers.
     */
    private static final String TAG = "IsReadyApiProvider";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000; getReadyConfig reloads only once the
     * cache is strictly older than this.
     */
    private static final long CONFIG_REFRESH_INTERVAL = 60 * 60 * 1000;
    
    /**
     * Config returned by getReadyConfig; null until its first call, after which it stays non-null
     * because a fallback object replaces a missing scene config.
     */
    public JSONObject cachedConfig = null;
    /**
     * Epoch milliseconds of the last cache load; getReadyConfig compares the current time against
     * it.
     */
    public long lastRefreshTime = 0L;

    /**
     * Merges the receiver map and then request.params into one map, so on a duplicate key the
     * request value wins: receiver {unitId: "a"} with params {unitId: "b"} gives "b". Each check
     * reports through the callback itself; an unknown name yields an IllegalArgumentException
     * result.
     */
    @Override
    public final void execute(String methodName, Object receiver, ComponentIntermediateState request,
                        ComponentContext context, boolean isBid, ApiResultCallback callback) {
        try {
            // A new map per call, so merging never changes the caller's maps.
            HashMap params = new HashMap();
            // A receiver that is not a Map contributes nothing.
            if (receiver instanceof Map) {
                params.putAll((Map) receiver);
            }
            if (request != null && request.params != null) {
                params.putAll(request.params);
            }
            
            // A null methodName makes this switch throw; the outer catch then only logs it, and
            // the callback is not invoked.
            switch (methodName) {

                case "check":
                    checkIsReady(params, context, callback);
                    break;

                case "checkFromMemory":
                    checkFromMemory(params, context, callback);
                    break;
                    
                case "checkFromDatabase":
                    checkFromDatabase(params, context, callback);
                    break;
                    
                case "checkForShow":
                    checkForShow(params, context, callback);
                    break;
                    
                case "checkForDeveloper":
                    checkForDeveloper(params, context, callback);
                    break;
                    
                case "checkWithConfig":
                    checkWithConfig(params, context, isBid, callback);
                    break;
                    
                default:
                    String errorMsg = "not support method:" + methodName;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, errorMsg);
                    if (callback != null) {
                        callback.onResult(new IllegalArgumentException(errorMsg));
                    }
                    break;
            }
            
        } catch (Exception e) {
            // Reached mainly by merge or dispatch errors, since every check method catches and
            // reports its own exceptions.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [IsReadyApiProvider] execute failed: ", e));
        }
    }

    /**
     * Resolves the response from params or context and runs fullCheck against the literal config
     * below with isBid false. A missing response is reported as an IllegalArgumentException
     * result, and any other failure as the caught exception.
     */
    private void checkIsReady(HashMap params, ComponentContext context, ApiResultCallback callback) {
        try {
            AdResponse adResponse = extractAdResponse(params, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("AdResponse is null"));
                }
                return;
            }

            JSONObject config;
            try {
                // If this text does not parse, the catch substitutes an empty object, and
                // fullCheck then uses its defaults: expiry and asset checks on, render and custom
                // checks off.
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
                config = new JSONObject();
            }

            // The context is passed so that a failing step can record its reason in it.
            boolean isReady = fullCheck(adResponse, config, context, false);
            if (callback != null) {
                callback.onResult(isReady);
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReady failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Checks expiry only, through quickCheck. Every failure, including a missing response or an
     * exception, is reported as false rather than as an error object.
     */
    private void checkFromMemory(HashMap params, ComponentContext context, ApiResultCallback callback) {
        try {
            AdResponse adResponse = extractAdResponse(params, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            
            boolean isReady = quickCheck(adResponse);
            if (callback != null) {
                callback.onResult(isReady);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromMemory failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Looks up by unit id rather than by response object. An empty or unresolvable id is reported
     * as an IllegalArgumentException, otherwise checkReadyFromDatabaseSync delivers the result on
     * this thread.
     */
    private void checkFromDatabase(HashMap params, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = extractUnitId(params, context);
            // TextUtils.isEmpty treats null and "" alike, so a null id from extractUnitId,
            // including one from a caught reflection failure, stops here.
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                }
                return;
            }
            
            checkReadyFromDatabaseSync(placementId, callback);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabase failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Full check for the show path, using the first stored response for the placement, the cached
     * scene config and the caller's context. When the store yields nothing, it falls back to
     * checkReadyFromDatabaseSync, which uses the literal config and no context, so no failure
     * reason is written.
     */
    public final void checkForShow(HashMap params, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = extractUnitId(params, context);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                }
                return;
            }
            
            AdResponse adResponse = findActiveResponse(placementId);
            if (adResponse == null) {
                // Queries the same store again, with a different first argument to query.
                checkReadyFromDatabaseSync(placementId, callback);
                return;
            }
            
            JSONObject config = getReadyConfig();
            boolean isReady = fullCheck(adResponse, config, context, false);
            if (callback != null) {
                callback.onResult(isReady);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForShow failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Expiry-only check for a placement, with no asset or custom checks, so it can report true
     * where checkForShow reports false for the same response. An empty store result yields false.
     */
    public final void checkForDeveloper(HashMap params, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = extractUnitId(params, context);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("PlacementId is empty"));
                }
                return;
            }
            
            AdResponse adResponse = findActiveResponse(placementId);
            if (adResponse == null) {
                // Read from the store (CampaignStorage.query is synchronous). Only the first stored
                // response is checked, and only for expiry.
                List<AdResponse> result = AdResponseStore.Companion.getInstance().query(1, placementId);
                    {
                        // A null or empty result is reported as not ready rather than as an error.
                        if (result == null || result.isEmpty()) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            return;
                        }
                        
                        // Only the first element is checked, even if the query returns more.
                        AdResponse ad = result.get(0);
                        boolean isReady = quickCheck(ad);
                        if (callback != null) {
                            callback.onResult(isReady);
                        }
                    }
                return;
            }
            
            // quickCheck ignores the config and context, so only expiry decides the answer here.
            boolean isReady = quickCheck(adResponse);
            if (callback != null) {
                callback.onResult(isReady);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForDeveloper failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Like checkIsReady, but uses the cached scene config from getReadyConfig and the caller's
     * isBid flag, which fullCheck passes to the asset check.
     */
    public final void checkWithConfig(HashMap params, ComponentContext context, boolean isBid, ApiResultCallback callback) {
        try {
            AdResponse adResponse = extractAdResponse(params, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onResult(new IllegalArgumentException("AdResponse is null"));
                }
                return;
            }
            
            JSONObject config = getReadyConfig();
            boolean isReady = fullCheck(adResponse, config, context, isBid);
            if (callback != null) {
                callback.onResult(isReady);
            }
            
        } catch (Exception e) {
            // An exception here records a "check.invoke" reason in the context, distinct from the
            // per-step reasons fullCheck writes.
            if (context != null) {
                ShowFailedDetailHelper.saveFailStash(context, "check.invoke");
                context.put("ready_check_error_msg", "checkWithConfig exception: " + e.getMessage());
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyWithConfig failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * An AdResponse under "adResponse" in params takes priority; otherwise the context's
     * "adResponse" entry is cast. A wrong type there, or a null context, throws and is caught, so
     * callers see null for both missing and unusable values.
     */
    public static AdResponse extractAdResponse(HashMap params, ComponentContext context) {
        try {
            Object val = params.get("adResponse");
            if (val instanceof AdResponse) {
                return (AdResponse) val;
            }
            return (AdResponse) context.get("adResponse");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [IsReadyApiProvider] extractAdResponse failed: ", e));
            return null;
        }
    }

    /**
     * Returns the "unitId" param if it is a String. Otherwise it reads a field named unitId from
     * the context's "default_ad_model" object by reflection. getDeclaredField sees only fields
     * declared on that object's own class, not inherited ones; a lookup that fails is caught and
     * returns null.
     */
    public static String extractUnitId(HashMap params, ComponentContext context) {
        try {
            Object val = params.get("unitId");
            if (val instanceof String) {
                return (String) val;
            }
            
            Object defaultAdModel = context.get("default_ad_model");
            if (defaultAdModel == null) {
                return null;
            }
            
            Field field = defaultAdModel.getClass().getDeclaredField("unitId");
            // Needed to read the field when it is not public.
            field.setAccessible(true);
            // A non-String value makes this cast throw, which the catch also turns into null.
            return (String) field.get(defaultAdModel);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [IsReadyApiProvider] extractUnitId failed: ", e));
            return null;
        }
    }

    /**
     * Returns the first element of the store query for the placement, or null when the result is
     * empty or the query throws. Callers treat null as the signal to take their fallback path.
     */
    public static AdResponse findActiveResponse(String placementId) {
        try {
            ArrayList result = AdResponseStore.Companion.getInstance().query(1, placementId);
            if (result.isEmpty()) {
                return null;
            }
            return (AdResponse) result.get(0);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "findAdResponseFromActiveSessions failed", e);
            return null;
        }
    }

    /**
     * Runs on the calling thread: queries the store, full-checks only the first response with the
     * literal config, a null context and isBid false. Reports false for an empty result or any
     * exception. With no context, fullCheck writes no failure reason but still sends its tracking
     * events, passing a null context.
     */
    public static void checkReadyFromDatabaseSync(String placementId, ApiResultCallback callback) {
        try {
            ArrayList result = AdResponseStore.Companion.getInstance().query(10, placementId);
            if (result.isEmpty()) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            
            AdResponse ad = (AdResponse) result.get(0);
            
            JSONObject config;
            try {
                // Same literal config, with the same empty-object fallback, as in checkIsReady.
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
                config = new JSONObject();
            }
            
            boolean isReady = fullCheck(ad, config, null, false);
            if (callback != null) {
                callback.onResult(isReady);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabaseSync failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Reloads the "isReadyConfig" object of the "isReady" scene from AdFlowConfig when nothing is
     * cached or the cache is over an hour old; otherwise returns the cached object. Example:
     * loaded at 1,000,000 ms, a call at 4,600,000 reuses it (age exactly 3,600,000) and a call at
     * 4,600,001 reloads.
     */
    public final JSONObject getReadyConfig() {
        long now = System.currentTimeMillis();
        
        if (cachedConfig == null || now - lastRefreshTime > CONFIG_REFRESH_INTERVAL) {
            JSONObject readyConfig = null;
            try {
                JSONObject sceneConfig = AdFlowConfig.getInstance().getSceneConfig("isReady");
                if (sceneConfig != null) {
                    readyConfig = sceneConfig.optJSONObject("isReadyConfig");
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to read isReady config", e);
            }
            
            cachedConfig = readyConfig;
            // When the scene is missing or has no object under that key, the literal fallback is
            // cached instead, or an empty object if the literal does not parse.
            if (readyConfig == null) {
                JSONObject fallback;
                try {
                    fallback = new JSONObject("\"isReady\": {\n" +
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
                    fallback = new JSONObject();
                }
                cachedConfig = fallback;
            }
            // The time is stored even when the fallback was used, so a missing scene config is not
            // looked up again until the hour has passed.
            lastRefreshTime = now;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Refreshed isReady config cache");
        }
        
        return cachedConfig;
    }

    /**
     * Tests expiry alone: returns false if isExpire() is true, else true. adResponse must not be
     * null; getId() in the first log line would throw, and each caller catches that.
     */
    public static boolean quickCheck(AdResponse adResponse) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Quick check for adResponse = " + adResponse.getId());
        
        if (adResponse.isExpire()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Campaign is expired");
            return false;
        }
        
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Quick check passed, isReady = true");
        return true;
    }

    /**
     * Runs the enabled checks in order (expiry, assets, render, custom conditions) and returns
     * false at the first failure. Each flag is read from the top level of config with its own
     * default: checkExpire true, checkDownload true, checkRender false, checkCustom false. With a
     * non-null context, a failure stores a reason key via saveFailStash and a message under
     * "ready_check_error_msg". Expiry, download and render failures also send a tracking event.
     */
    public static boolean fullCheck(AdResponse adResponse, JSONObject config, ComponentContext context, boolean isBid) {
        // This line is outside the try, so a null adResponse throws to the caller instead of
        // returning false.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Full check for adResponse = " + adResponse.getId());
        
        try {
            boolean checkExpire = config.optBoolean("checkExpire", true);
            if (checkExpire && adResponse.isExpire()) {
                if (context != null) {
                    ShowFailedDetailHelper.saveFailStash(context, "expire");
                    long validTime = adResponse.getValidTime();
                    // The message embeds getValidTime() as is: a value of 1500 gives "expired
                    // 1500ms".
                    context.put("ready_check_error_msg", "expired " + validTime + "ms");
                }
                TrackManager.getInstance().track(new TrackEventData(adResponse, context, "ad_expire"));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Campaign is expired");
                return false;
            }
            
            boolean checkDownload = config.optBoolean("checkDownload", true);
            if (checkDownload) {
                // isBid only matters here; ErrorInfo.success false means the assets are not ready.
                ErrorInfo errorInfo = AdAssetUtils.checkAssetResources(adResponse, isBid);
                if (!errorInfo.success) {
                    if (context != null) {
                        ShowFailedDetailHelper.saveFailStash(context, "download");
                        context.put("ready_check_error_msg", errorInfo.toLogString());
                    }
                    // Tracking errors are only logged, so they cannot reach the outer catch and
                    // replace the "download" reason with "check.isready".
                    try {
                        TrackEventData evt = new TrackEventData(adResponse, context, "ad_download_fail");
                        errorInfo.fillTrackParams(evt);
                        TrackManager.getInstance().track(evt);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] trackAdDownloadFail failed: " + e);
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Download not ready");
                    return false;
                }
            }

            boolean checkRender = config.optBoolean("checkRender", false);
            if (checkRender) {
                // only a failure while reading the template URL counts as not ready
                try {
                    TextUtils.isEmpty(adResponse.getTemplateUrl());
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkRenderReady failed", e);
                    if (context != null) {
                        ShowFailedDetailHelper.saveFailStash(context, "render");
                        context.put("ready_check_error_msg", "render not ready");
                    }
                    TrackManager.getInstance().track(new TrackEventData(adResponse, context, "ad_render_fail"));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Render not ready");
                    return false;
                }
            }
            
            // the install flag is read but not enforced
            config.optBoolean("checkInstall", false);
            ConcurrentHashMap lastRequestTimes = AdControllerUtil.lastRequestTimes;
            
            boolean checkCustom = config.optBoolean("checkCustom", false);
            if (checkCustom) {
                // Conditions come from the same config object as the flags, under
                // "customConditions".
                boolean customCheckResult = checkCustomConditions(adResponse, config);
                if (!customCheckResult) {
                    if (context != null) {
                        ShowFailedDetailHelper.saveFailStash(context, "custom");
                        context.put("ready_check_error_msg", "custom check failed");
                    }
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Custom check failed");
                    return false;
                }
            }
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] All checks passed, isReady = true");
            return true;
            
        } catch (Exception e) {
            // Any unexpected exception counts as not ready and records a "check.isready" reason,
            // which may come after a reason already written by the failing step.
            if (context != null) {
                ShowFailedDetailHelper.saveFailStash(context, "check.isready");
                context.put("ready_check_error_msg", "IsReady exception: " + e.getMessage());
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [IsReadyApiProvider] performIsReadyCheck failed: ", e));
            return false;
        }
    }

    /**
     * Every condition must pass; they are evaluated in array order, stopping at the first failure,
     * and a config without a "customConditions" array passes. An entry with no field name is
     * skipped, the operator defaults to "equals", and an entry that throws makes the whole check
     * false. Example: {field "mAdType", operator "equals", expectedValue "rewarded_video"} passes
     * only when getAdType() returns an object equal to that string.
     */
    public static boolean checkCustomConditions(AdResponse adResponse, JSONObject config) {
        try {
            JSONArray customConditions = config.optJSONArray("customConditions");
            if (customConditions == null) {
                return true;
            }
            
            for (int i = 0; i < customConditions.length(); i++) {
                JSONObject condition = customConditions.getJSONObject(i);
                String type = condition.optString("type");
                String field = condition.optString("field");
                String operator = condition.optString("operator", "equals");
                // opt returns null when the key is absent, and a null expected value matches only
                // a null actual value.
                Object expectedValue = condition.opt("expectedValue");
                
                if (TextUtils.isEmpty(field)) {
                    continue;
                }
                
                Object actualValue = getFieldValue(adResponse, field);
                
                boolean result = evaluateCondition(actualValue, operator, expectedValue);
                if (!result) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Custom condition failed: " + field + " " + operator + " " + expectedValue);
                    return false;
                }
            }
            
            return true;
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkCustomConditions failed", e);
            return false;
        }
    }

    /**
     * Maps known field names straight to AdResponse getters. Any other name is read through a
     * public no-argument getter found by reflection. Returns null for a null response, or when no
     * such getter exists or it throws.
     */
    public static Object getFieldValue(AdResponse adResponse, String field) {
        if (adResponse == null) {
            return null;
        }
        switch (field) {

            case "mAdGroupId":
                return adResponse.getAdGroupId();

            case "mPrice":
                return adResponse.getPrice();

            case "mAdUnitId":
                return adResponse.getAdUnitId();

            case "mCountdown":
                return adResponse.getCountdown();

            case "mVideoDuration":
                return adResponse.getVideoDuration();

            case "mMediaFile":
                return adResponse.getMediaFile();

            case "mAdType":
                return adResponse.getAdType();

            case "mBundle":
                return adResponse.getBundle();

            case "mId":
                return adResponse.getId();

            case "mExpire":
                return adResponse.getExpire();

            case "mImpurl":
                return adResponse.getImpurls();

            case "mEndCardUrl":
                return adResponse.getTemplateUrl();

            case "mTemplateUrl":
                return adResponse.getTemplateUrl();

            case "mStatus":
                return adResponse.getStatus();

            case "mCreateTime":
                return adResponse.getCreateTime();

            case "mExtendType":
                return adResponse.getExtendType();
        }
        // other fields are read through their public getter
        try {
            // Any name starting with "m" loses that letter: "mClickUrl" becomes "getClickUrl",
            // while "title" becomes "getTitle". getMethod finds only public methods, inherited
            // ones included, and invoke boxes primitive results. An empty name throws in substring
            // and ends in the catch, though checkCustomConditions skips empty names first.
            String fieldName = field.startsWith("m") && field.length() > 1 ? field.substring(1) : field;
            String getterName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            java.lang.reflect.Method method = adResponse.getClass().getMethod(getterName);
            return method.invoke(adResponse);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, TAG + " >> [IsReadyApiProvider] Failed to get field value: " + field);
            return null;
        }
    }

    /**
     * A null actual value matches only a null expected value, whatever the operator. "equals" uses
     * Object.equals, which is type-strict: Integer 5 does not equal Long 5 or Double 5.0. Text
     * operators compare toString() forms, so the number 42 "contains" "4". An unknown operator
     * falls back to equals, and any exception, such as a null expected value for "contains", gives
     * false.
     */
    public static boolean evaluateCondition(Object actualValue, String operator, Object expectedValue) {
        try {
            if (actualValue == null) {
                return expectedValue == null;
            }
            
            switch (operator) {
                case "equals":
                    return actualValue.equals(expectedValue);
                case "not_equals":
                    return !actualValue.equals(expectedValue);
                case "contains":
                    return actualValue.toString().contains(expectedValue.toString());
                case "not_contains":
                    return !actualValue.toString().contains(expectedValue.toString());
                case "greater_than":
                    // Both sides must be Number, compared as doubles: Integer 5 greater_than
                    // Double 3.5 is true, while a String "5" on either side gives false.
                    if (actualValue instanceof Number && expectedValue instanceof Number) {
                        return ((Number) actualValue).doubleValue() > ((Number) expectedValue).doubleValue();
                    }
                    return false;
                case "less_than":
                    if (actualValue instanceof Number && expectedValue instanceof Number) {
                        return ((Number) actualValue).doubleValue() < ((Number) expectedValue).doubleValue();
                    }
                    return false;
                // "empty" and "not_empty" ignore expectedValue and test only the text form of the
                // actual value.
                case "empty":
                    return TextUtils.isEmpty(actualValue.toString());
                case "not_empty":
                    return !TextUtils.isEmpty(actualValue.toString());
                case "starts_with":
                    return actualValue.toString().startsWith(expectedValue.toString());
                case "ends_with":
                    return actualValue.toString().endsWith(expectedValue.toString());
                default:
                    return actualValue.equals(expectedValue);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [IsReadyApiProvider] evaluateCondition failed: ", e));
            return false;
        }
    }
}
