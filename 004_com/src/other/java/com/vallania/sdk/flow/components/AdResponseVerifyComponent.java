/*
 * Checks the ad response held in the shared ComponentContext against rules from the scene JSON
 * "verifyFields", and on success stores it through the API provider's "insert" before reporting
 * success. On failure it sends a tracking event, marks the context finished, removes the response
 * and reports a no-fill error. A "field" rule reads a declared AdResponse field by reflection. A
 * "custom" rule calls a method of this class by name with (JSONObject, AdResponse,
 * ComponentContext), such as isAppInstalled. getVerifyRules picks rules for the ad type, falls
 * back to "default", or takes a plain array.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.UtilConstants;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * adResponse校验Component
 */
@SceneComponent(value = "ad_response_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AdResponseVerifyComponent extends BaseComponent {

    /**
     * Set in start before verifyResponse runs, because the tracking events in verifyResponse read
     * this field rather than the componentContext parameter.
     */
    public ComponentContext context;

    /**
     * custom 规则：检查 packageNameField 指定的字段中的包名是否已安装
     */
    private boolean isAppInstalled(JSONObject args, AdResponse adResponse, ComponentContext componentContext) {
        // Returning false fails the rule under the default expected value of true, so a custom
        // rule with no "args" always fails.
        if (args == null || adResponse == null || componentContext == null) {
            return false;
        }
        // A missing "packageNameField" gives "", so getDeclaredField throws, the value stays null
        // and the check returns false.
        String fieldName = args.optString("packageNameField", "");
        Object fieldValue = null;
        try {
            // getDeclaredField only finds fields declared directly on AdResponse, not inherited
            // ones.
            Field f = AdResponse.class.getDeclaredField(fieldName);
            f.setAccessible(true);
            fieldValue = f.get(adResponse);
        } catch (Exception ignored) {
        }
        try {
            // A non-String field makes this cast throw, and the catch below turns that into false.
            String packageName = (String) fieldValue;
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            Context appContext = AppContextHolder.getInstance().getContext();
            if (appContext == null) {
                return false;
            }
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // the catch turns into false.
            return appContext.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void start(ComponentContext context, final CallbackWrapper callback, JSONObject sceneJson) {
        try {
            VallaniaLog.logDuration(32);
            // Both fields are stored before verification, since the failure tracking in
            // verifyResponse depends on this.context.
            this.sceneJson = sceneJson;
            this.context = context;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] start");

            // A missing entry gives null, which verifyResponse rejects at once.
            AdResponse adResponse = (AdResponse) context.get("adResponse");
            if (!verifyResponse(sceneJson, adResponse, context)) {
                TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "load_lifecycle")
                        .putExtra("site", "ad_verify_failed"));

                // Every verification failure is reported as LOAD_FAILED_NO_FILL, with only the
                // message text telling the causes apart.
                handleVerifyError(callback, context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "adResponse verification failed"));
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验通过");

            VallaniaLog.logDuration(33);
            ApiProviderManager manager = ApiProviderManager.getInstance();
            // The provider is created on the singleton only if it is absent, and it stays there
            // for later components.
            if (manager.apiProvider == null) {
                manager.apiProvider = new DatabaseApiProvider();
            }
            // Success is reported only from onSuccess, so the flow moves on after the insert has
            // finished, not when execute returns.
            manager.apiProvider.execute("insert", adResponse, null, context, true, new ApiResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    VallaniaLog.logDuration(34);
                    handleResult(callback, true, null, context);
                }
            });

        } catch (Exception e) {
            // An exception anywhere in start, including while setting up the insert, ends in the
            // same no-fill error as a failed check.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                ErrorFormatter.format("[AdResponseVerifyComponent] 校验异常 :", e));
            handleVerifyError(callback, context, ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "adResponse verification failed " + e.getMessage()));
        }
    }

    /**
     * Ends the flow with an error and clears the rejected response from the shared context.
     */
    public final void handleVerifyError(CallbackWrapper callback, ComponentContext context, ComponentError error) {
        try {
            // 标记被终止
            context.put("load_campaign_status", "finish");
            // Removing the response keeps later components from reading one that failed
            // verification.
            context.remove("adResponse");
            handleResult(callback, false, error, context);
        } catch (Exception e) {
            // If handleResult throws, the error it was meant to deliver is only logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [AdResponseVerifyComponent] handleAdVerifyError Failed: " + error);
        }
    }

    /**
     * A null response fails, while a missing scene config or missing "verifyFields" passes. Rules
     * run in order and the first failing one returns false. A malformed rule, such as an entry
     * that is not an object or a field rule with no "field" key, throws and fails the whole check.
     */
    public final boolean verifyResponse(JSONObject sceneJson, AdResponse adResponse, ComponentContext componentContext) {
        if (adResponse == null) return false;
        if (sceneJson == null) return true;
        if (!sceneJson.has("verifyFields")) return true;

        try {
            // 获取广告类型
            String adType = adResponse.getAdType();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [AdResponseVerifyComponent] 广告类型: " + adType);

            // 获取验证规则，优先使用广告类型特定规则，fallback到默认规则
            JSONArray verifyFields = getVerifyRules(adType, sceneJson);

            // 如果没有找到规则，跳过验证
            if (verifyFields == null) {
                // Rules are null when "verifyFields" is an object with neither the ad type nor
                // "default", when a chosen entry is not an array, or when it is some other type;
                // any of these passes the check.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AdResponseVerifyComponent] 未找到验证规则，跳过验证");

                return true;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [AdResponseVerifyComponent] 使用验证规则，规则数量: " + verifyFields.length());

            for (int i = 0; i < verifyFields.length(); i++) {
                JSONObject verifyField = verifyFields.getJSONObject(i);
                // A rule with no "type" counts as "field". A type other than "field" or "custom"
                // is skipped and passes.
                String verifyType = verifyField.optString("type", "field"); // 默认为field类型

                if ("field".equals(verifyType)) {
                    // 传统字段验证
                    String fieldName = verifyField.getString("field");
                    Object fieldValue = null;
                    try {
                        // An undeclared field name leaves fieldValue null, which fails "required"
                        // or "equals" and otherwise passes.
                        Field f = AdResponse.class.getDeclaredField(fieldName);
                        f.setAccessible(true);
                        fieldValue = f.get(adResponse);

                    } catch (Exception ignored) {
                    }

                    // A required value fails when it is null or an empty String. A non-required
                    // null value passes unless an "equals" check follows.
                    boolean b = verifyField.optBoolean("required", false);
                    if (b) {
                        if (fieldValue == null || (fieldValue instanceof String && ((String) fieldValue).isEmpty())) {
                            TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "m_campaign_filtered").putExtra("filter_reason", "field校验失败，field：" + fieldValue));
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [AdResponseVerifyComponent] 校验失败：field校验失败, field=" + fieldName + ", value" + fieldValue);
                            return false;
                        }
                        // Arrays of any element type are handed to UtilConstants.isNotEmpty, and a
                        // false result fails the rule. Other objects pass once they are non-null.
                        if (fieldValue instanceof Object[]
                                || fieldValue instanceof int[]
                                || fieldValue instanceof double[]
                                || fieldValue instanceof float[]
                                || fieldValue instanceof long[]
                                || fieldValue instanceof boolean[]
                                || fieldValue instanceof char[]
                                || fieldValue instanceof byte[]
                                || fieldValue instanceof short[]
                        ) {
                            if (!UtilConstants.isNotEmpty(fieldValue)) {
                                TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "m_campaign_filtered").putExtra("filter_reason", "field array校验失败，field：" + fieldValue));
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [AdResponseVerifyComponent] 校验失败：field array校验失败, field=" + fieldName + ", value" + fieldValue);
                                return false;
                            }
                        }
                    }

                    // 支持 equals 校验
                    if (verifyField.has("equals")) {
                        // The check compares toString forms, so {"equals": 1} matches an int field
                        // holding 1 and {"equals": "true"} matches a boolean true. It applies
                        // whether or not the rule is "required".
                        Object expectedValue = verifyField.get("equals");
                        if (fieldValue == null || !fieldValue.toString().equals(expectedValue.toString())) {
                            TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "m_campaign_filtered").putExtra("filter_reason", "field校验失败，field：" + fieldValue));
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [AdResponseVerifyComponent] 校验失败：field校验失败");
                            return false;
                        }
                    }
                } else if ("custom".equals(verifyType)) {
                    // 自定义校验
                    String methodName = verifyField.getString("method");
                    JSONObject args = verifyField.optJSONObject("args");

                    Object checkResult = null;
                    try {
                        // The method is looked up only among those declared on the runtime class,
                        // with exactly these three parameter types. Any lookup or invocation
                        // failure leaves checkResult null.
                        Method method = this.getClass().getDeclaredMethod(methodName, JSONObject.class, AdResponse.class, ComponentContext.class);
                        checkResult = method.invoke(this, args, adResponse, componentContext);
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            ErrorFormatter.format("    >> [AdResponseVerifyComponent] invokeCustomCheck Failed: ", e));
                    }

                    // 获取预期值 默认认为custom验证函数的预期返回值为true，若为false则需要传入'expected': false
                    Object expected = Boolean.TRUE;
                    // The expected value is also compared as text, so "expected": false matches a
                    // method returning Boolean.FALSE, and a null result always fails.
                    if (verifyField.has("expected")) {
                        expected = verifyField.get("expected");
                    }
                    if (checkResult == null || !checkResult.toString().equals(expected.toString())) {
                        TrackManager.getInstance().trackEvent(new TrackEventData(adResponse, context, "m_campaign_filtered").putExtra("filter_reason", "custom校验失败"));
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [AdResponseVerifyComponent] 校验失败：custom校验失败");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Parsing errors, such as getJSONObject on a non-object entry or getString on a
            // missing key, end here as a failed verification.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                "    >> [AdResponseVerifyComponent] 验证过程异常",
                e);
            return false;
        }
        // Reached only when every rule has passed or been skipped.
        return true;
    }

    /**
     * 获取验证规则
     * 获取当前广告类型对应的验证规则、无则返回null
     * {
     * "verifyFields": [
     * {"field": "url", "required": true},
     * {"field": "creative", "required": true}
     * ]
     * }
     *
     * @param adType    广告类型
     * @param sceneJson 场景配置JSON
     * @return 验证规则数组，没有则返回null
     */
    public static JSONArray getVerifyRules(String adType, JSONObject sceneJson) {
        // A null sceneJson throws here, and the catch turns that into null.
        try {
            if (!sceneJson.has("verifyFields")) return null;

            Object verifyFieldsObj = sceneJson.get("verifyFields");
            // In object form, keys are ad types plus an optional "default".
            if (verifyFieldsObj instanceof JSONObject) {
                JSONObject verifyFields = (JSONObject) verifyFieldsObj;

                // 1. 优先查找广告类型特定规则
                if (verifyFields.has(adType)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [AdResponseVerifyComponent] 找到广告类型特定验证规则: " + adType);
                    // If this value is not a JSONArray, getJSONArray throws and the method returns
                    // null. Verification is then skipped rather than failed.
                    return verifyFields.getJSONArray(adType);
                }

                // 2. fallback到默认规则
                if (verifyFields.has("default")) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [AdResponseVerifyComponent] 使用默认验证规则");
                    // Used only when the object has no key for the ad type. For example,
                    // {"banner": [...], "default": [...]} gives video ads the default rules.
                    return verifyFields.getJSONArray("default");
                }
            }

            // 3. 直接是数组格式
            if (verifyFieldsObj instanceof JSONArray) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AdResponseVerifyComponent] 使用默认数组格式验证规则");
                return (JSONArray) verifyFieldsObj;
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                "    >> [AdResponseVerifyComponent] 获取验证字段配置异常",
                e);

        }
        return null;
    }

}
