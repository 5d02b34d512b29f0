/*
 * Answers whether an ad campaign is ready to use, reporting a boolean or an error through an
 * ApiResultCallback. execute merges the caller's params with intermediate-state extras and
 * dispatches on a method name to one of six checks. The checks find an AdResponse in one of two
 * ways: directly from params or the component context, or by placement id through CampaignStore.
 * They then run either quickCheck, which looks only at expiry, or fullCheck, a configurable
 * sequence of expiry, download, render and custom field conditions. fullCheck's config comes
 * either from defaultConfig or from getIsReadyConfig, which caches the flow scene config in the
 * two instance fields.
 */
package com.vallania.sdk.flow.api;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.CampaignStore;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IsReadyApiProvider implements ApiProvider {
    /**
     * Last config returned by getIsReadyConfig; null forces a reload on the next call.
     */
    public JSONObject cachedConfig = null;
    /**
     * Wall-clock millis of the last refresh; starting at 0 makes the first getIsReadyConfig call
     * reload.
     */
    public long cacheTimestamp = 0L;

    /**
     * Entry point for every check; callback may be null, in which case results and errors are
     * dropped.
     */
    @Override
    public final void execute(String method, Object params, ComponentIntermediateState intermediateState, ComponentContext context, boolean isScene, ApiResultCallback callback) {
        try {
            // Extras are copied after params, so a key present in both, e.g. "unitId", takes the
            // extras value; a params object that is not a Map is ignored.
            HashMap paramsMap = new HashMap();
            if (params instanceof Map) {
                paramsMap.putAll((Map)params);
            }

            if (intermediateState != null && intermediateState.extras != null) {
                paramsMap.putAll(intermediateState.extras);
            }

            // A null method makes the String switch throw NullPointerException, which lands in the
            // catch below.
            switch (method) {
                case "check":
                    this.generalCheck(paramsMap, context, isScene, callback);
                    break;
                case "checkWithConfig":
                    this.checkIsReadyWithConfig(paramsMap, context, isScene, callback);
                    break;
                case "checkFromMemory":
                    this.checkIsReadyFromMemory(paramsMap, context, callback);
                    break;
                case "checkFromDatabase":
                    this.checkIsReadyFromDatabase(paramsMap, context, callback);
                    break;
                case "checkForDeveloper":
                    this.checkForDeveloper(paramsMap, context, callback);
                    break;
                case "checkForShow":
                    this.checkForShow(paramsMap, context, callback);
                    break;
                default:
                    String errorMsg = "not support method:" + method;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, new String[]{errorMsg});
                    if (callback != null) {
                        callback.onError(new IllegalArgumentException(errorMsg));
                    }
            }
        } catch (Exception e) {
            // Exceptions escaping a handler are only logged here; the callback is not called from
            // this path.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] execute failed: ", e)});
        }

    }

    /**
     * Looks up the campaign by placement id and prefers the result of findActiveAdResponse,
     * running fullCheck on it with the cached config and isScene forced to false. With no such
     * campaign it falls back to the database path, which uses defaultConfig and a null context. An
     * empty or null placement id is reported as an error, not as false.
     */
    public final void checkForShow(HashMap paramsMap, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = this.extractUnitId(paramsMap, context);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("PlacementId is empty"));
                }

                return;
            }

            AdResponse activeAdResponse = findActiveAdResponse(placementId);
            if (activeAdResponse != null) {
                JSONObject isReadyConfig = getIsReadyConfig();
                boolean isReady = fullCheck(activeAdResponse, isReadyConfig, context, false);
                if (callback != null) {
                    callback.onSuccess(isReady);
                }
            } else {
                checkIsReadyFromDatabaseSync(placementId, callback);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForShow failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Uses the same lookup as checkForShow but judges the campaign by quickCheck alone, so only
     * expiry matters. When no campaign is found, the answer arrives asynchronously and may come
     * after this method returns.
     */
    public final void checkForDeveloper(HashMap paramsMap, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = this.extractUnitId(paramsMap, context);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("PlacementId is empty"));
                }
                return;
            }

            AdResponse activeAdResponse = findActiveAdResponse(placementId);
            if (activeAdResponse != null) {
                boolean isReady = quickCheck(activeAdResponse);
                if (callback != null) {
                    callback.onSuccess(isReady);
                }
            } else {
                // Returns before the query finishes; the answer reaches the callback later through
                // ValidCampaignsCallback.
                CampaignStore.Companion.getInstance().getValidCampaignsByPositionAsync(placementId, new ValidCampaignsCallback(this, callback));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyForDeveloper failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Validates the placement id, then delegates. An empty id surfaces as onError, while an empty
     * store or a query failure surfaces as onSuccess(false).
     */
    private void checkIsReadyFromDatabase(HashMap paramsMap, ComponentContext context, ApiResultCallback callback) {
        try {
            String placementId = this.extractUnitId(paramsMap, context);
            if (TextUtils.isEmpty(placementId)) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("PlacementId is empty"));
                }
                return;
            }

            checkIsReadyFromDatabaseSync(placementId, callback);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabase failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Unlike the other handlers, a missing AdResponse or any exception is reported as
     * onSuccess(false) rather than onError, so callers cannot tell not-ready from failure.
     */
    private void checkIsReadyFromMemory(HashMap paramsMap, ComponentContext context, ApiResultCallback callback) {
        try {
            AdResponse adResponse = this.extractAdResponse(paramsMap, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
                return;
            }

            boolean isReady = quickCheck(adResponse);
            if (callback != null) {
                callback.onSuccess(isReady);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromMemory failed", e);
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Uses the hourly-cached scene config from getIsReadyConfig and passes isScene through to the
     * download check.
     */
    private void checkIsReadyWithConfig(HashMap paramsMap, ComponentContext context, boolean isScene, ApiResultCallback callback) {
        try {
            AdResponse adResponse = this.extractAdResponse(paramsMap, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("AdResponse is null"));
                }
                return;
            }

            JSONObject isReadyConfig = getIsReadyConfig();
            boolean isReady = fullCheck(adResponse, isReadyConfig, context, isScene);
            if (callback != null) {
                callback.onSuccess(isReady);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyWithConfig failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Same as checkIsReadyWithConfig except that it evaluates against a freshly built
     * defaultConfig on every call instead of the cached scene config.
     */
    private void generalCheck(HashMap paramsMap, ComponentContext context, boolean isScene, ApiResultCallback callback) {
        try {
            AdResponse adResponse = this.extractAdResponse(paramsMap, context);
            if (adResponse == null) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("AdResponse is null"));
                }
                return;
            }

            JSONObject defaultConfig = defaultConfig();
            boolean isReady = fullCheck(adResponse, defaultConfig, context, isScene);
            if (callback != null) {
                callback.onSuccess(isReady);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReady failed", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Returns the isReadyConfig object from the flow scene named "isReady", reloading it when none
     * is cached or the last refresh is more than an hour old. Boundary example: after a refresh at
     * t, a call at t + 3,600,000 ms reuses the cache and a call at t + 3,600,001 ms reloads.
     */
    public final JSONObject getIsReadyConfig() {
        long currentTime = System.currentTimeMillis();
        // the cached config is reloaded at most once per hour
        if (this.cachedConfig == null || currentTime - this.cacheTimestamp > 3600000L) {
            try {
                JSONObject sceneConfig = AdFlowConfig.getInstance().getSceneConfig("isReady");
                if (sceneConfig != null) {
                    // optJSONObject yields null when the key is missing or not an object, which
                    // leads to the default fallback below.
                    this.cachedConfig = sceneConfig.optJSONObject("isReadyConfig");
                } else {
                    this.cachedConfig = null;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to read isReady config", e);
                this.cachedConfig = null;
            }

            if (this.cachedConfig == null) {
                this.cachedConfig = defaultConfig();
            }

            // Set even when the fallback was used, so a missing scene config is not retried for an
            // hour.
            this.cacheTimestamp = currentTime;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Refreshed isReady config cache"});
        }

        return this.cachedConfig;
    }

    /**
     * Builds a new JSONObject on each call by parsing the embedded text. If parsing throws, an
     * empty JSONObject is returned, and fullCheck then runs with its per-key defaults: expiry and
     * download on; render, install and custom off.
     */
    public static JSONObject defaultConfig() {
        try {
            String defaultConfigStr = "\"isReady\": {\n        \"sceneId\": \"is_ready_scene\",\n        \"sceneName\": \"广告就绪检查\",\n        \"priority\": 1,\n        \"isReadyConfig\": {\n          \"checkExpire\": true,\n          \"checkDownload\": true,\n          \"checkRender\": false,\n          \"checkInstall\": true,\n          \"checkCustom\": true,\n          \"customConditions\": [\n            {\n              \"type\": \"field_check\",\n              \"field\": \"mAdType\",\n              \"operator\": \"equals\",\n              \"expectedValue\": \"rewarded_video\"\n            }\n          ]\n        }\n      },\n";
            return new JSONObject(defaultConfigStr);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Judges readiness by expiry alone. adResponse must be non-null, since getId is called before
     * any check and nothing here catches the resulting exception.
     */
    public static boolean quickCheck(AdResponse adResponse) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Quick check for adResponse = " + adResponse.getId()});
        if (adResponse.isExpire()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Campaign is expired"});
            return false;
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Quick check passed, isReady = true"});
            return true;
        }
    }

    /**
     * Runs the enabled checks in a fixed order and returns false at the first failure: expiry,
     * download readiness, render readiness, then custom conditions. Each flag is read with
     * optBoolean, so a missing key uses the default in its call; an empty config, for example,
     * runs only the expiry and download checks. Expiry, download and render failures also send a
     * tracking event built with the given context, which may be null. An exception inside the try
     * yields false, but the log line before it dereferences adResponse, so a null adResponse is
     * not caught here.
     */
    public static boolean fullCheck(AdResponse adResponse, JSONObject config, ComponentContext context, boolean isScene) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Full check for adResponse = " + adResponse.getId()});

        try {
            if (config.optBoolean("checkExpire", true) && adResponse.isExpire()) {
                TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "ad_expire"));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Campaign is expired"});
                return false;
            }

            // isScene is passed to DownloadChecker unchanged; checkForShow and the database path
            // always pass false.
            if (config.optBoolean("checkDownload", true) && !DownloadChecker.isDownloadReady(adResponse, isScene)) {
                TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "ad_download_fail"));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Download not ready"});
                return false;
            }

            if (config.optBoolean("checkRender", false)) {
                try {
                    // checkRenderReady returns nothing, so only an exception from it fails this
                    // step.
                    checkRenderReady(adResponse);
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkRenderReady failed", e);
                    TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "ad_render_fail"));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Render not ready"});
                    return false;
                }
            }

            if (config.optBoolean("checkInstall", false)) {
                // the install flag is read but no install check is performed
            }

            // Custom conditions are read from the same config object under "customConditions". A
            // failure here is logged but, unlike the steps above, sends no tracking event.
            if (config.optBoolean("checkCustom", false)) {
                boolean customResult = checkCustomConditions(adResponse, config);
                if (!customResult) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Custom check failed"});
                    return false;
                }
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] All checks passed, isReady = true"});
            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] performIsReadyCheck failed: ", e)});
            return false;
        }
    }

    private static void checkRenderReady(AdResponse adResponse) {
        // only a failure while reading the template URL marks the render as not ready
        TextUtils.isEmpty(adResponse.getTemplateUrl());
    }


    /**
     * Takes the first entry of CampaignStore.queryCampaigns(1, placementId) as the campaign for
     * the placement. An empty result or any exception, including a failed cast to AdResponse,
     * yields null.
     */
    public static AdResponse findActiveAdResponse(String placementId) {
        try {
            CampaignStore campaignStore = CampaignStore.Companion.getInstance();
            ArrayList campaigns = campaignStore.queryCampaigns(1, placementId);
            if (campaigns.isEmpty()) {
                return null;
            }
            return (AdResponse)campaigns.get(0);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "findAdResponseFromActiveSessions failed", e);
            return null;
        }
    }

    /**
     * Runs on the calling thread. It queries the store with first argument 10 and applies
     * fullCheck to the first result, using defaultConfig, a null context and isScene false. When
     * the result is empty or anything throws, it reports false and never calls onError.
     */
    public static void checkIsReadyFromDatabaseSync(String placementId, ApiResultCallback callback) {
        try {
            CampaignStore campaignStore = CampaignStore.Companion.getInstance();
            ArrayList campaigns = campaignStore.queryCampaigns(10, placementId);
            if (!campaigns.isEmpty()) {
                AdResponse adResponse = (AdResponse)campaigns.get(0);
                JSONObject defaultConfig = defaultConfig();
                boolean isReady = fullCheck(adResponse, defaultConfig, (ComponentContext)null, false);
                if (callback != null) {
                    callback.onSuccess(isReady);
                }
            } else if (callback != null) {
                callback.onSuccess(false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkIsReadyFromDatabaseSync failed", e);
            if (callback != null) {
                callback.onSuccess(false);
            }
        }
    }

    /**
     * Prefers an AdResponse stored under "adResponse" in the merged params; a value of any other
     * type there is ignored and the context value of the same key is cast instead. A null context
     * or a non-AdResponse context value throws inside the try and yields null, and a missing
     * context value yields null directly.
     */
    public static AdResponse extractAdResponse(HashMap paramsMap, ComponentContext context) {
        try {
            Object adResponseObj = paramsMap.get("adResponse");
            if (adResponseObj instanceof AdResponse) {
                return (AdResponse)adResponseObj;
            } else {
                adResponseObj = context.get("adResponse");
                return (AdResponse)adResponseObj;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] extractAdResponse failed: ", e)});
            return null;
        }
    }

    /**
     * Returns the params "unitId" when it is a String; a non-String value there is ignored.
     * Otherwise it reads the field named unitId, by reflection, from the context's
     * "default_ad_model" object. getDeclaredField finds only fields declared on that exact class,
     * not inherited ones. A missing field, a non-String value or a null context each yield null
     * through the catch.
     */
    public static String extractUnitId(HashMap paramsMap, ComponentContext context) {
        try {
            Object unitIdObj = paramsMap.get("unitId");
            if (unitIdObj instanceof String) {
                return (String)unitIdObj;
            } else {
                Object adModel = context.get("default_ad_model");
                if (adModel == null) {
                    return null;
                } else {
                    Field unitIdField = adModel.getClass().getDeclaredField("unitId");
                    // Needed when unitId is not accessible from here; without it Field.get throws
                    // IllegalAccessException and the method returns null.
                    unitIdField.setAccessible(true);
                    return (String)unitIdField.get(adModel);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] extractUnitId failed: ", e)});
            return null;
        }
    }

    /**
     * Passes when the config has no "customConditions" array. Otherwise every condition with a
     * non-empty field must pass, and the loop stops at the first one that fails. Conditions whose
     * field is empty are skipped, so an array holding only such entries passes. A malformed entry,
     * e.g. a string instead of an object, makes getJSONObject throw and the whole check return
     * false.
     */
    public static boolean checkCustomConditions(AdResponse adResponse, JSONObject config) {
        try {
            JSONArray conditions = config.optJSONArray("customConditions");
            if (conditions == null) {
                return true;
            }

            for (int i = 0; i < conditions.length(); ++i) {
                JSONObject condition = conditions.getJSONObject(i);
                String conditionType = condition.optString("type");
                String field = condition.optString("field");
                String operator = condition.optString("operator", "equals");
                // opt returns Java null when expectedValue is absent; if the actual value is also
                // null, the condition then passes whatever the operator.
                Object expectedValue = condition.opt("expectedValue");
                if (!TextUtils.isEmpty(field)) {
                    Object actualValue = resolveFieldValue(adResponse, field);
                    boolean conditionPassed = evaluateCondition(actualValue, operator, expectedValue);
                    if (!conditionPassed) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Custom condition failed: " + field + " " + operator + " " + expectedValue});
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "checkCustomConditions failed", e);
            return false;
        }
    }

    /**
     * A null actual value short-circuits: it passes only when expectedValue is also null, whatever
     * the operator. equals and not_equals use Object.equals, so type matters; Integer 30 does not
     * equal the string "30". The text operators compare toString forms. greater_than and less_than
     * compare as doubles and return false unless both sides are Numbers. empty and not_empty
     * ignore expectedValue. An unknown operator behaves like equals. Any exception, such as a null
     * expectedValue with contains, returns false.
     */
    public static boolean evaluateCondition(Object actualValue, String operator, Object expectedValue) {
        if (actualValue == null) {
            return expectedValue == null;
        } else {
            boolean result;
            try {
                switch (operator) {
                    case "equals":
                        result = actualValue.equals(expectedValue);
                        return result;
                    case "not_equals":
                        result = actualValue.equals(expectedValue);
                        return !result;
                    case "contains":
                        return actualValue.toString().contains(expectedValue.toString());
                    case "not_contains":
                        result = actualValue.toString().contains(expectedValue.toString());
                        return !result;
                    case "starts_with":
                        return actualValue.toString().startsWith(expectedValue.toString());
                    case "ends_with":
                        return actualValue.toString().endsWith(expectedValue.toString());
                    // Example: an actual Integer 5 and an expected 4.5 give 5.0 > 4.5, so true; an
                    // actual String "5" gives false.
                    case "greater_than":
                        if (actualValue instanceof Number && expectedValue instanceof Number) {
                            return ((Number)actualValue).doubleValue() > ((Number)expectedValue).doubleValue();
                        }

                        return false;
                    case "less_than":
                        if (actualValue instanceof Number && expectedValue instanceof Number) {
                            return ((Number)actualValue).doubleValue() < ((Number)expectedValue).doubleValue();
                        }

                        return false;
                    case "empty":
                        return TextUtils.isEmpty(actualValue.toString());
                    case "not_empty":
                        result = TextUtils.isEmpty(actualValue.toString());
                        return !result;
                    default:
                        return actualValue.equals(expectedValue);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] evaluateCondition failed: ", e)});
                return false;
            }
        }
    }

    /**
     * Maps a config field name to a value from the AdResponse through a fixed table of getters;
     * any other name goes through reflection below. A null adResponse returns null, which
     * evaluateCondition treats as a match only when the expected value is null as well.
     */
    public static Object resolveFieldValue(AdResponse adResponse, String field) {
        if (adResponse == null) {
            return null;
        } else {
            switch (field) {
                case "mId":
                    return adResponse.getId();
                case "mPrice":
                    return adResponse.getPrice();
                case "mAdGroupId":
                    return adResponse.getAdGroupId();
                case "mAdUnitId":
                    return adResponse.getAdUnitId();
                case "mTemplateUrl":
                    return adResponse.getTemplateUrl();
                case "mEndCardUrl":
                    return adResponse.getTemplateUrl();
                case "mCountdown":
                    return adResponse.getCountdown();
                case "mVideoDuration":
                    return adResponse.getVideoDuration();
                case "mExpire":
                    return adResponse.getExpire();
                case "mImpurl":
                    return adResponse.getImpurls();
                case "mMediaFile":
                    return adResponse.getMediaFile();
                case "mBundle":
                    return adResponse.getBundle();
                case "mAdType":
                    return adResponse.getAdType();
                case "mExtendType":
                    return adResponse.getExtendType();
                case "mStatus":
                    return adResponse.getStatus();
                case "mCreateTime":
                    return adResponse.getCreateTime();
                default:
                    // fall back to the getter derived from the field name, e.g. "mFoo" -> "getFoo"
                    try {
                        // Strips a leading m only when more characters follow, then upper-cases
                        // the first letter: "price" becomes getPrice, while "m" alone becomes
                        // getM.
                        String getterName = "get" + (field.startsWith("m") && field.length() > 1 ? field.substring(1) : field).substring(0, 1).toUpperCase() + (field.startsWith("m") && field.length() > 1 ? field.substring(1) : field).substring(1);
                        // getMethod finds only public methods, inherited ones included, and invoke
                        // passes no arguments; a missing getter lands in the catch and yields
                        // null.
                        return adResponse.getClass().getMethod(getterName).invoke(adResponse);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{"IsReadyApiProvider >> [IsReadyApiProvider] Failed to get field value: " + field});
                        return null;
                    }
            }
        }
    }
}
