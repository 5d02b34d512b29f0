/*
 * Checks a loaded ad response against rules from the component config and, when every rule passes,
 * stores the response through the API provider before reporting success. execute reads
 * "adResponse" from the flow context and hands it to verifyAdResponse, which picks a rule list
 * with getVerifyRules and runs each rule in order until one fails. Rules either read a dotted
 * field path by reflection or call a private check method on this class by name. A failed rule or
 * any thrown exception is turned by buildVerifyError into a ComponentError, which
 * handleAdVerifyError reports as failure after marking the campaign load as finished.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.LogMessageBuilder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdControllerUtil;
import com.vallania.sdk.base.common.util.ViewUtils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridChecker;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.ComponentCallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad validation component
 * 
 * <p>Component Configuration Example：</p>
 * <pre>
 * {
 *   "verifyFields": {
 *     "cpm": [
 *       {"field": "test_field", "required": true}
 *     ]
 *   }
 * }
 * </pre>
 */
@SceneComponent(value = "ad_response_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AdResponseVerifyComponent extends BaseComponent {
    /**
     * Set by execute and read by verifyAdResponse when it builds tracking events, so those events
     * use the context of the latest execute call rather than the method's own context parameter.
     */
    public FlowContext context;

    @Override
    public final void execute(FlowContext context, ComponentCallbackWrapper callback, JSONObject config) {
        // Any Throwable from reading the context or from verification lands in the catch below and
        // is reported as a verify failure, so the callback is still notified on unexpected errors.
        try {
            
            VallaniaLog.logDuration(32);
            this.config = config;
            this.context = context;
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] start");
            
            // A missing entry gives null here, which verifyAdResponse turns into a failed result
            // rather than an exception.
            AdResponse response = (AdResponse) context.get("adResponse");
            
            AdResponseVerifyResult verifyResult = verifyAdResponse(config, response, context);
            
            if (verifyResult.success) {
                // valid success
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验通过");
                VallaniaLog.logDuration(33);
                // 校验通过后再写入数据库
                ApiProviderManager manager = ApiProviderManager.getInstance();
                // The provider is created lazily on first use and kept on the shared manager, so
                // later calls reuse the same DatabaseApiProvider.
                if (manager.apiProvider == null) {
                    manager.apiProvider = new DatabaseApiProvider();
                }
                // The response is stored only after all rules pass.
                manager.apiProvider.invoke("insert", response, null, context, true, new ApiProviderManager.ApiCallback<AdResponse>() {
                    @Override
                    public void onSuccess(AdResponse result) {
                        notifyResult(callback, true, null, context);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed insert still reports success, so a storage error never fails
                        // verification.
                        notifyResult(callback, true, null, context);
                    }
                });
            } else {
                // valid failed
                TrackManager.getInstance().trackMetric(
                        new TrackEvent(response, context, "load_lifecycle")
                                .withParam("site", "ad_verify_failed"));
                // The error carries the failing rule's JSON and the value found, so the report
                // shows which rule rejected the ad.
                ComponentError error = buildVerifyError(verifyResult);
                handleAdVerifyError(error, callback, context);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("[AdResponseVerifyComponent] 校验异常 :", e));
            // getExceptionMessage falls back to the exception's class name, so the message is
            // never just the prefix.
            String msg = "execute_exception: " + getExceptionMessage(e);
            ComponentError error = ComponentError.createWithExtra(
                ComponentError.LOAD_FAILED_AD_RESPONSE_VERIFY, msg, null
            );
            handleAdVerifyError(error, callback, context);
        }
    }

    /**
     * handle ad verification failed error
     */
    private void handleAdVerifyError(ComponentError error, ComponentCallbackWrapper callback, FlowContext context) {
        try {
            // The status is written before the callback runs, so code that reacts to the failure
            // already sees the campaign load as finished.
            context.put("load_campaign_status", "finish");
            notifyResult(callback, false, error, context);
        } catch (Exception e) {
            // Errors from writing the status or notifying the callback are only logged, never
            // rethrown into execute.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] handleAdVerifyError Failed: " + error);
        }
    }

    /**
     * verify ad response
     */
    public final AdResponseVerifyResult verifyAdResponse(JSONObject config, AdResponse response, FlowContext context) {
        // A null response fails even when no rules are configured.
        if (response == null) {
            return new AdResponseVerifyResult(false, "ad response is null", null, null);
        }
        
        // field verification
        if (config != null && config.has("verifyFields")) {
            // Kept outside the try so the catch below can report which rule was being checked when
            // an exception struck.
            JSONObject currentVerifyField = null;
            try {
                String adType = response.getAdType();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 广告类型: " + adType);
                // 获取验证规则（优先按广告类型，其次按默认规则，保持兼容数组格式）
                JSONArray verifyFieldsArray = getVerifyRules(adType, config);
                // No rule list, whether missing, in an unexpected shape or unreadable, means the
                // response passes unchecked.
                if (verifyFieldsArray == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 未找到验证规则，跳过验证");
                    return new AdResponseVerifyResult(true, null, null, null);
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用验证规则，规则数量: " + verifyFieldsArray.length());
                
                // Rules run in array order and the first failing rule ends the loop, so later
                // rules are not checked or tracked; an empty array passes.
                for (int i = 0; i < verifyFieldsArray.length(); i++) {
                    currentVerifyField = verifyFieldsArray.getJSONObject(i);
                    // A rule without "type" is treated as a field rule.
                    String checkType = currentVerifyField.optString("type", "field");
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [AdResponseVerifyComponent] 开始校验规则, index=" + i + ", type=" + checkType + ", rule=" + currentVerifyField);
                    if ("custom".equals(checkType)) {
                        // getString throws when "method" is missing; the outer catch then fails
                        // verification with this rule's JSON.
                        String method = currentVerifyField.getString("method");
                        JSONObject args = currentVerifyField.optJSONObject("args");
                        Object customResult = null;
                        try {
                            // The method is looked up by name on the runtime class with the exact
                            // parameter list (JSONObject, AdResponse, FlowContext), matching
                            // verifyVideoMediaRequirement and verifyHybridTemplateHtmlZipUrl; the
                            // rule's "args" object is passed as the first argument.
                            Method m = this.getClass().getDeclaredMethod(method, JSONObject.class, AdResponse.class, FlowContext.class);
                            customResult = m.invoke(this, args, response, context);
                        } catch (Exception e) {
                            // A missing method or an exception inside it leaves customResult null,
                            // which the comparison below always treats as failure.
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [AdResponseVerifyComponent] invokeCustomCheck Failed: ", e));
                        }
                        // expected 规则
                        Object expected = true;
                        // Without "expected" the check must return true; both sides are compared
                        // as strings, so a Boolean false result gives "false", which fails against
                        // the default "true".
                        if (currentVerifyField.has("expected")) {
                            expected = currentVerifyField.get("expected");
                        }
                        if (customResult != null && customResult.toString().equals(expected.toString())) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [AdResponseVerifyComponent] custom规则校验通过, index=" + i
                                            + ", method=" + method
                                            + ", args=" + args
                                            + ", expected=" + expected
                                            + ", result=" + customResult);
                        } else {
                            TrackManager.getInstance().trackMetric(new TrackEvent(response, this.context, "m_campaign_filtered").withParam("filter_reason", "custom verification failed,Because expected failed! method="+method));
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "    >> [AdResponseVerifyComponent] 校验失败：custom校验失败, index=" + i
                                            + ", method=" + method
                                            + ", args=" + args
                                            + ", expected=" + expected
                                            + ", result=" + customResult);
                            return new AdResponseVerifyResult(
                                false,
                                "custom check failed, method=" + method + ", expected=" + expected + ", actual=" + customResult,
                                currentVerifyField.toString(),
                                String.valueOf(customResult)
                            );
                        }
                    } else if ("field".equals(checkType)) {
                        // A rule without "field" throws here and fails verification through the
                        // outer catch.
                        String fieldName = currentVerifyField.getString("field");
                        Object actualValue = null;
                        if (!TextUtils.isEmpty(fieldName)) {
                            // The walk starts at the response object itself; an empty field name
                            // leaves actualValue null.
                            actualValue = response;
                            try {
                                // Each dotted part names a field of the current object. For "a.b",
                                // a is read from the response and b from that value; a missing
                                // field or any reflection error ends the walk with null.
                                String[] parts = fieldName.split("\\.");
                                for (String part : parts) {
                                    if (actualValue == null) break;
                                    // The walk stops early at a String, a Map or an array, keeping
                                    // that value even when path parts remain; for "title.x" where
                                    // title is a String, the result is title itself.
                                    if (actualValue instanceof String || actualValue instanceof Map || ViewUtils.isArray(actualValue)) break;
                                    // getDeclaredField only sees fields declared on the object's
                                    // runtime class, not inherited ones, so a field declared in a
                                    // superclass makes the walk return null.
                                    Field f = actualValue.getClass().getDeclaredField(part);
                                    f.setAccessible(true);
                                    actualValue = f.get(actualValue);
                                }
                            } catch (Exception e) {
                                actualValue = null;
                            }
                        }
                        // Required defaults to false, so a rule with only "equals" still compares
                        // values but lets a null value through to that comparison.
                        boolean required = currentVerifyField.optBoolean("required", false);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [AdResponseVerifyComponent] field校验项, index=" + i
                                        + ", field=" + fieldName
                                        + ", value=" + actualValue
                                        + ", required=" + required
                                        + ", hasEquals=" + currentVerifyField.has("equals"));
                        // required规则，支持数组类型的非空判断
                        if (required) {
                            // Null and the empty string both fail the required check; other
                            // values, including zero or false, pass.
                            if (actualValue == null || (actualValue instanceof String && ((String) actualValue).isEmpty())) {
                                TrackManager.getInstance().trackMetric(new TrackEvent(response, this.context, "m_campaign_filtered").withParam("filter_reason", "field校验失败，field："+actualValue));
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [AdResponseVerifyComponent] 校验失败：field required校验失败, index=" + i
                                                + ", field=" + fieldName
                                                + ", value=" + actualValue);
                                return new AdResponseVerifyResult(
                                    false,
                                    "field check failed, field=" + fieldName + ", required=true",
                                    currentVerifyField.toString(),
                                    null
                                );
                            } else if (ViewUtils.isArray(actualValue) && !ViewUtils.isNonEmptyArray(actualValue)) {
                                TrackManager.getInstance().trackMetric(new TrackEvent(response, this.context, "m_campaign_filtered").withParam("filter_reason", "field array校验失败，field："+actualValue));
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [AdResponseVerifyComponent] 校验失败：field array required校验失败, index=" + i
                                                + ", field=" + fieldName
                                                + ", value=" + actualValue);
                                return new AdResponseVerifyResult(
                                    false,
                                    "field array check failed, field=" + fieldName,
                                    currentVerifyField.toString(),
                                    "0"
                                );
                            } else {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [AdResponseVerifyComponent] field required校验通过, index=" + i
                                                + ", field=" + fieldName
                                                + ", value=" + actualValue);
                            }
                        }
                        // Equality compares string forms, so a config number 1 matches an int
                        // field 1 but not a double field 1.0, whose string is "1.0".
                        if (currentVerifyField.has("equals")) {
                            Object expected = currentVerifyField.get("equals");
                            if (actualValue == null || !actualValue.toString().equals(expected.toString())) {
                                TrackManager.getInstance().trackMetric(new TrackEvent(response, this.context, "m_campaign_filtered").withParam("filter_reason", "field校验失败，field："+actualValue));
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [AdResponseVerifyComponent] 校验失败：field equals校验失败, index=" + i
                                                + ", field=" + fieldName
                                                + ", expected=" + expected
                                                + ", value=" + actualValue);
                                return new AdResponseVerifyResult(
                                    false,
                                    "field equals check failed, field=" + fieldName + ", expected=" + expected + ", actual=" + actualValue,
                                    currentVerifyField.toString(),
                                    actualValue != null ? actualValue.toString() : null
                                );
                            } else {
                                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                        "    >> [AdResponseVerifyComponent] field equals校验通过, index=" + i
                                                + ", field=" + fieldName
                                                + ", expected=" + expected
                                                + ", value=" + actualValue);
                            }
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [AdResponseVerifyComponent] field规则校验通过, index=" + i
                                        + ", field=" + fieldName
                                        + ", value=" + actualValue);
                    } else {
                        // Unknown rule types neither pass nor fail; the loop moves to the next
                        // rule.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [AdResponseVerifyComponent] 未知校验规则类型，跳过, index=" + i
                                        + ", type=" + checkType
                                        + ", rule=" + currentVerifyField);
                    }
                }
                // 所有规则校验均通过
                return new AdResponseVerifyResult(true, null, null, null);
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AdResponseVerifyComponent] 验证过程异常", t);
                // 验证过程异常直接视为验证失败
                String msg = "verify exception: " + getExceptionMessage(t);
                // Any exception during the loop fails the response, with the rule being checked at
                // the time attached when there is one.
                return new AdResponseVerifyResult(
                    false,
                    msg,
                    currentVerifyField != null ? currentVerifyField.toString() : null,
                    null
                );
            }
        }
        
        // no verification field, return success directly
        return new AdResponseVerifyResult(true, null, null, null);
    }

    /**
     * get verification rules according to ad type, compatible with old array format
     * @param adType ad type
     * @param config component configuration
     * @return verification rules array, return null if not found
     */
    public static JSONArray getVerifyRules(String adType, JSONObject config) {
        // Returns null, never throws, on a null config or any parse error; the caller then skips
        // verification.
        try {
            if (!config.has("verifyFields")) {
                return null;
            }
            Object verifyFieldsObj = config.get("verifyFields");
            JSONArray verifyFieldsArray = null;
            // Object form: a key equal to the ad type takes precedence over "default". With both
            // "cpm" and "default" present, a "cpm" ad uses only the "cpm" list.
            if (verifyFieldsObj instanceof JSONObject) {
                JSONObject verifyFieldsConfig = (JSONObject) verifyFieldsObj;
                // 优先查找对应广告类型的验证规则
                if (verifyFieldsConfig.has(adType)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 找到广告类型特定验证规则: " + adType);
                    // getJSONArray throws if the value is not an array; the catch turns that into
                    // null, so a malformed list means no checks rather than a failure.
                    verifyFieldsArray = verifyFieldsConfig.getJSONArray(adType);
                } else if (verifyFieldsConfig.has("default")) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用默认验证规则");
                    verifyFieldsArray = verifyFieldsConfig.getJSONArray("default");
                } else {
                    return null;
                }
            } else if (verifyFieldsObj instanceof JSONArray) {
                // Array form: the same rule list applies to every ad type.
                verifyFieldsArray = (JSONArray) verifyFieldsObj;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用默认数组格式验证规则");
            } else {
                return null;
            }
            return verifyFieldsArray;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AdResponseVerifyComponent] 获取验证字段配置异常", e);
            return null;
        }
    }

    /**
     * Custom check: a web-only response needs a non-empty HTML zip URL in its hybrid template; any
     * other response needs a non-empty media file. The args are not read.
     */
    private boolean verifyVideoMediaRequirement(JSONObject args, AdResponse response, FlowContext context) {
        if (response == null) return false;

        if (HybridChecker.isWebOnly(response)) {
            HybridTemplate hybridTemplate = response.getHybridTemplate();
            boolean zipOk = hybridTemplate != null && !TextUtils.isEmpty(hybridTemplate.htmlZipUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                "    >> [AdResponseVerifyComponent] verifyVideoMediaRequirement webOnly zipOk=" + zipOk);
            return zipOk;
        } else {
            boolean empty = TextUtils.isEmpty(response.getMediaFile());
            boolean vrequired = !empty;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                "    >> [AdResponseVerifyComponent] verifyVideoMediaRequirement mediaFile empty=" + empty);
            return vrequired;
        }
    }

    /**
     * Custom check that passes when there is no hybrid template and fails only when a template is
     * present with an empty zip URL. Unlike verifyVideoMediaRequirement, it has no null check on
     * response and relies on verifyAdResponse rejecting null first.
     */
    private boolean verifyHybridTemplateHtmlZipUrl(JSONObject args, AdResponse response, FlowContext context) {
        HybridTemplate hybridTemplate = response.getHybridTemplate();
        if (hybridTemplate == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                "    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl skip, ctaTemplate is null");
            return true; // For non-hybrid-ad scenarios, this rule is considered successful by default.
        } else {
            String htmlZipUrl = hybridTemplate.htmlZipUrl;
            if (TextUtils.isEmpty(htmlZipUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                    "    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl failed, htmlZipUrl is empty");
                return false;
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
            LogMessageBuilder.build("    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl success, htmlZipUrl is not empty, htmlZipUrl = ", hybridTemplate.htmlZipUrl));
        return true;
    }

    private boolean isAppInstalled(JSONObject config, AdResponse response, FlowContext context) {
        ConcurrentHashMap cache = AdControllerUtil.cacheMap;
        return false;
    }

    /**
     * build Verify 失败的 ComponentError
     */
    public static ComponentError buildVerifyError(AdResponseVerifyResult verifyResult) {
        try {
            // Only non-null values are added, so the extra map may be empty, but it is never null
            // on this path.
            Map<String,String> extra = new HashMap<>();
            if (verifyResult.config != null) {
                extra.put("config", verifyResult.config);
            }
            if (verifyResult.configValue != null) {
                extra.put("config_value", verifyResult.configValue);
            }
            return ComponentError.createWithExtra(
                ComponentError.LOAD_FAILED_AD_RESPONSE_VERIFY,
                verifyResult.message,
                extra
            );
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] buildVerifyError failed: " + e.getMessage());
            // Fallback when building the detailed error fails: same error code and message,
            // without the config details.
            return ComponentError.createCustomInternalMsg(
                ComponentError.LOAD_FAILED_AD_RESPONSE_VERIFY,
                verifyResult.message
            );
        }
    }

    /**
     * Example: an exception with a null or empty message gives its simple class name, such as
     * "NullPointerException"; if even that fails, for instance on a null argument, the result is
     * an empty string.
     */
    public static String getExceptionMessage(Throwable t) {
        try {
            return TextUtils.isEmpty(t.getMessage()) ? t.getClass().getSimpleName() : t.getMessage();
        } catch (Throwable e) {
            return "";
        }
    }
}
