/*
 * Checks a loaded ad response against configurable rules from the scene parameters before the flow
 * continues. execute reads the response from the context key "adResponse" and runs
 * verifyAdResponse, which picks a rule array with findVerifyRules and evaluates each rule in
 * order. A rule is either a reflective "custom" call to one of the private three-argument methods
 * or a "field" check on a value reached by dotted reflective field access. The first failing rule
 * fails the flow through handleVerifyError. Otherwise the response is dispatched as an "insert",
 * and success is reported from that dispatch's callback.
 */
package com.vallania.sdk.flow.components;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.common.util.ActivityStartHelper;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.flow.api.ApiProviderManager;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.DatabaseApiProvider;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered under the scene key "ad_response_verify" with a background thread mode, so the
 * reflective checks and the database dispatch are declared to run off the main thread.
 */
@SceneComponent(value = "ad_response_verify", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class AdResponseVerifyComponent extends BaseComponent {
    /**
     * Set at the start of execute; verifyAdResponse attaches this field, not its own context
     * parameter, to the m_campaign_filtered track events.
     */
    public ComponentContext context;

    /**
     * custom 校验方法，当前始终返回 false
     */
    private boolean isAppInstalled(JSONObject rule, AdResponse adResponse, ComponentContext componentContext) {
        // Reachable as a "custom" rule method name because it has the (JSONObject, AdResponse,
        // ComponentContext) signature that verifyAdResponse looks up.
        ConcurrentHashMap cache = AdResponseValidator.cache;
        return false;
    }

    /**
     * 验证视频广告素材要求
     * 普通视频：必须有 mediaFile
     * 混合模板（包含 WebOnly）：必须有 htmlZipUrl
     */
    private boolean verifyVideoMediaRequirement(JSONObject rule, AdResponse adResponse, ComponentContext componentContext) {
        // A null response fails this check instead of throwing.
        if (adResponse == null) {
            return false;
        }
        // 混合模板 + WebOnly: 检查是否有 htmlZipUrl
        if (HybridTemplateRules.isHybridTemplate(adResponse)) {
            HybridTemplate ctaTemplate = adResponse.getHybridTemplate();
            boolean success = ctaTemplate != null && !TextUtils.isEmpty(ctaTemplate.htmlZipUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] verifyVideoMediaRequirement webOnly zipOk=" + success);
            return success;
        }
        // 普通视频：检查 mediaFile
        boolean isEmpty = TextUtils.isEmpty(adResponse.getMediaFile());
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] verifyVideoMediaRequirement mediaFile empty=" + isEmpty);
        return !isEmpty;
    }

    /**
     * 校验 CTA 模板 HTML 包地址是否存在，没有模板时跳过。
     */
    private boolean verifyHybridTemplateHtmlZipUrl(JSONObject rule, AdResponse adResponse, ComponentContext componentContext) {
        // Relies on verifyAdResponse having rejected a null response before any custom rule runs.
        HybridTemplate ctaTemplate = adResponse.getHybridTemplate();
        // A missing template passes, so this rule only constrains ads that carry a template,
        // whereas verifyVideoMediaRequirement fails a hybrid ad whose template is null.
        if (ctaTemplate == null) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl skip, ctaTemplate is null");
            return true;
        }
        String htmlZipUrl = ctaTemplate.htmlZipUrl;
        if (TextUtils.isEmpty(htmlZipUrl)) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl failed, htmlZipUrl is empty");
            return false;
        } else {
            VallaniaLog.log(AdLogEvent.CUSTOM, StringUtils.concat("    >> [AdResponseVerifyComponent] verifyHybridTemplateHtmlZipUrl success, htmlZipUrl is not empty, htmlZipUrl = ", htmlZipUrl));
            return true;
        }
    }

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.logDuration(32);
            // Both fields are stored before verification because verifyAdResponse reads
            // this.context for its filter tracking events.
            this.sceneParams = sceneParams;
            this.context = context;
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] start");
            // A missing key gives null, which verifyAdResponse rejects; a value of another type
            // throws ClassCastException, which the catch below turns into the same no-fill
            // failure.
            AdResponse response = (AdResponse) context.get("adResponse");
            if (!verifyAdResponse(sceneParams, response, context)) {
                // This load_lifecycle event is tracked in addition to any m_campaign_filtered
                // event verifyAdResponse already sent for the failing rule.
                TrackManager.getInstance().track(new TrackEventData(response, context, "load_lifecycle")
                        .putData("site", "ad_verify_failed"));
                handleVerifyError(callback, context,
                        ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "adResponse verification failed"));
                return;
            }

            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验通过");
            VallaniaLog.logDuration(33);
            ApiProviderManager manager = ApiProviderManager.getInstance();
            // The provider is created on the first successful verification and kept on the shared
            // manager for later calls.
            if (manager.databaseProvider == null) {
                manager.databaseProvider = new DatabaseApiProvider();
            }
            // notifyResult is called only from this callback and ignores the result value, so the
            // flow continues as a success whatever the insert reports.
            manager.databaseProvider.dispatch("insert", response, null, context, true, new ApiResultCallback() {
                @Override
                public void onResult(Object result) {
                    notifyResult(callback, true, null, context);
                }
            });
        } catch (Exception e) {
            // Any exception here, including one from the dispatch call itself, ends as a no-fill
            // failure carrying the exception message.
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("[AdResponseVerifyComponent] 校验异常 :", e));
            handleVerifyError(callback, context,
                    ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_NO_FILL, "adResponse verification failed " + e.getMessage()));
        }
    }

    /**
     * Shared failure path for a rejected response and for an exception: it marks the campaign load
     * as finished and removes "adResponse" so the rejected response no longer sits in the context,
     * then reports failure. An exception inside is only logged, so the callback is then not
     * notified.
     */
    public final void handleVerifyError(MainThreadCallback callback, ComponentContext componentContext, ComponentError componentError) {
        try {
            componentContext.put("load_campaign_status", "finish");
            componentContext.remove("adResponse");
            notifyResult(callback, false, componentError, componentContext);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] handleAdVerifyError Failed: " + componentError);
        }
    }

    /**
     * 通用广告验证
     *
     * @param sceneParams 场景参数
     * @param adResponse  广告响应
     * @param context     组件上下文
     * @return 验证是否通过
     */
    public final boolean verifyAdResponse(JSONObject sceneParams, AdResponse adResponse, ComponentContext context) {
        if (adResponse == null) {
            return false;
        }

        // 如果没有verifyFields配置，跳过验证
        if (sceneParams == null || !sceneParams.has("verifyFields")) {
            return true;
        }

        try {
            // 获取广告类型
            String adType = adResponse.getAdType();
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 广告类型: " + adType);
            // 根据广告类型获取验证规则
            JSONArray verifyRules = findVerifyRules(adType, sceneParams);
            if (verifyRules == null) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 未找到验证规则，跳过验证");
                return true; // 没有特定规则，跳过验证
            }
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用验证规则，规则数量: " + verifyRules.length());
            // 执行所有验证规则
            for (int i = 0; i < verifyRules.length(); i++) {
                JSONObject rule = verifyRules.getJSONObject(i);
                // A rule without "type" is treated as a field rule.
                String type = rule.optString("type", "field");
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 开始校验规则, index=" + i + ", type=" + type + ", rule=" + rule);
                if ("custom".equals(type)) {
                    // getString throws when "method" is absent, which the outer catch turns into
                    // an overall failure rather than a skipped rule.
                    String methodName = rule.getString("method");
                    JSONObject args = rule.optJSONObject("args");
                    Object result = null;
                    try {
                        // Looked up by exact name and signature on the runtime class, with the
                        // rule's "args" object passed as the first argument; a missing method or a
                        // thrown exception leaves result null, and the rule then fails.
                        Method method = getClass().getDeclaredMethod(methodName, JSONObject.class, AdResponse.class, ComponentContext.class);
                        result = method.invoke(this, args, adResponse, context);
                    } catch (Exception e) {
                        VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdResponseVerifyComponent] invokeCustomCheck Failed: ", e));
                    }
                    // expected 可不写，默认 true
                    Object expected = rule.has("expected") ? rule.get("expected") : true;
                    // Comparison is by string form, so a Boolean true result matches the default
                    // expected true as "true", and expected "false" matches a false result; a null
                    // result never passes.
                    boolean pass = result != null && result.toString().equals(expected.toString());
                    if (!pass) {
                        TrackManager.getInstance().track(new TrackEventData(adResponse, this.context, "m_campaign_filtered")
                                .putData("filter_reason", "custom verification failed,Because expected failed! method=" + methodName));
                        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验失败：custom校验失败, index=" + i + ", method=" + methodName + ", args=" + args + ", expected=" + expected + ", result=" + result);
                        return false;
                    }
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] custom规则校验通过, index=" + i + ", method=" + methodName + ", args=" + args + ", expected=" + expected + ", result=" + result);
                } else if ("field".equals(type)) {
                    String fieldPath = rule.getString("field");
                    Object fieldValue = null;
                    if (!TextUtils.isEmpty(fieldPath)) {
                        try {
                            // Example: the path "a.b" reads declared field a of the AdResponse,
                            // then field b of that value. getDeclaredField sees only fields
                            // declared on the object's own runtime class, and a failed lookup sets
                            // the value to null, which stops the walk at the next part.
                            String[] fieldParts = fieldPath.split("\\.");
                            Object currentObject = adResponse;

                            for (String fieldPart : fieldParts) {
                                if (currentObject == null) {
                                    break;
                                }
                                // Traversal stops at an array-like, String or Map value and uses
                                // that value itself, so for "x.y" where x is array-like the result
                                // is x's value, not a member of it.
                                if (ActivityStartHelper.isArrayLike(currentObject)) {
                                    break;
                                }
                                // 字符串和 Map 不再向下解析，直接以当前对象作为字段值
                                if (currentObject instanceof String || currentObject instanceof Map) {
                                    break;
                                }
                                try {
                                    Field field = currentObject.getClass().getDeclaredField(fieldPart);
                                    field.setAccessible(true);
                                    currentObject = field.get(currentObject);
                                } catch (Exception e) {
                                    currentObject = null;
                                }
                            }
                            // With an empty path fieldValue stays null, so a required or equals
                            // rule fails and a rule with neither passes.
                            fieldValue = currentObject;
                        } catch (Exception e) {
                            fieldValue = null;
                        }
                    }
                    boolean required = rule.optBoolean("required", false);
                    boolean hasEquals = rule.has("equals");
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] field校验项, index=" + i + ", field=" + fieldPath + ", value=" + fieldValue + ", required=" + required + ", hasEquals=" + hasEquals);
                    // required rejects null and the empty String only; values such as 0 or false
                    // pass.
                    if (required) {
                        if (fieldValue == null || (fieldValue instanceof String && ((String) fieldValue).isEmpty())) {
                            TrackManager.getInstance().track(new TrackEventData(adResponse, this.context, "m_campaign_filtered")
                                    .putData("filter_reason", "field校验失败，field：" + fieldValue));
                            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验失败：field required校验失败, index=" + i + ", field=" + fieldPath + ", value=" + fieldValue);
                            return false;
                        }
                        // Array-like values must also be non-empty according to isNonEmptyArray.
                        if (ActivityStartHelper.isArrayLike(fieldValue)) {
                            if (!ActivityStartHelper.isNonEmptyArray(fieldValue)) {
                                TrackManager.getInstance().track(new TrackEventData(adResponse, this.context, "m_campaign_filtered")
                                        .putData("filter_reason", "field array校验失败，field：" + fieldValue));
                                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验失败：field array required校验失败, index=" + i + ", field=" + fieldPath + ", value=" + fieldValue);
                                return false;
                            }
                        }
                        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] field required校验通过, index=" + i + ", field=" + fieldPath + ", value=" + fieldValue);
                    }

                    if (rule.has("equals")) {
                        Object equalsValue = rule.get("equals");
                        // Also compares string forms: equals 1 against an int field holding 1
                        // compares "1" with "1" and passes; a null value always fails.
                        if (fieldValue == null || !fieldValue.toString().equals(equalsValue.toString())) {
                            TrackManager.getInstance().track(new TrackEventData(adResponse, this.context, "m_campaign_filtered")
                                    .putData("filter_reason", "field校验失败，field：" + fieldValue));
                            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 校验失败：field equals校验失败, index=" + i + ", field=" + fieldPath + ", expected=" + equalsValue + ", value=" + fieldValue);
                            return false;
                        }
                        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] field equals校验通过, index=" + i + ", field=" + fieldPath + ", expected=" + equalsValue + ", value=" + fieldValue);
                    }
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] field规则校验通过, index=" + i + ", field=" + fieldPath + ", value=" + fieldValue);
                } else {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 未知校验规则类型，跳过, index=" + i + ", type=" + type + ", rule=" + rule);
                    // 未知类型，跳过
                }
            }
            return true;

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AdResponseVerifyComponent] 验证过程异常", e);
            // A malformed rule, for example a non-object entry or a field rule without "field",
            // fails the whole verification here.
            return false;
        }
    }


    /**
     * 查找验证规则
     *
     * @param adType      广告类型
     * @param sceneParams 场景参数
     * @return 验证规则数组
     */
    public static JSONArray findVerifyRules(String adType, JSONObject sceneParams) {
        try {
            // The caller guarantees sceneParams is non-null; a null here would be caught below and
            // yield null, meaning no rules.
            if (!sceneParams.has("verifyFields")) {
                return null;
            }

            Object verifyFields = sceneParams.get("verifyFields");
            // 按广告类型的对象格式
            if (verifyFields instanceof JSONObject) {
                JSONObject verifyFieldsObject = (JSONObject) verifyFields;
                // 检查广告类型特定规则
                if (verifyFieldsObject.has(adType)) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 找到广告类型特定验证规则: " + adType);
                    // getJSONArray throws if the value is not an array; the catch below then
                    // returns null, which verifyAdResponse treats as no rules and passes.
                    return verifyFieldsObject.getJSONArray(adType);
                }
                // 检查默认规则
                if (verifyFieldsObject.has("default")) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用默认验证规则");
                    return verifyFieldsObject.getJSONArray("default");
                }
            }
            // 默认的数组格式
            if (verifyFields instanceof JSONArray) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdResponseVerifyComponent] 使用默认数组格式验证规则");
                return (JSONArray) verifyFields;
            }

            // An object with neither key, or a verifyFields value of any other type, yields null,
            // and verification is skipped.
            return null;

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "    >> [AdResponseVerifyComponent] 获取验证字段配置异常", e);
            return null;
        }
    }
}
