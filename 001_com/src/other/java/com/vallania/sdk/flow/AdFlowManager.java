/*
 * Runs a JSON-configured ad flow: it reads the flow config, requires the flow id
 * "reward_video_flow", and executes scenes by looking up a component class for each scene's
 * sceneId and running it on the main or a worker thread according to its SceneComponent
 * annotation. Sub-scenes start from the entry with priority 1 and may run under a per-component
 * timer. Named callbacks are posted to the main looper and dispatched to the BaseAdController,
 * with FlowContext flags ensuring load-finish, show, show-error and reward callbacks are acted on
 * only once. The caller must assign flowContext, adModel and callbackHandler before startFlow,
 * because the constructor sets none of them.
 */
package com.vallania.sdk.flow;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.BaseAdController;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.LogMessageBuilder;
import com.vallania.sdk.base.common.StringFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.setting.AdUnitSettingHolder;
import com.vallania.sdk.base.common.util.AdAssetUtils;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.config.ConfigErrors;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.DefaultComponentExecutor;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ApiResultCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告流程管理器
 * 负责配置解析、场景执行、组件调度和回调触发
 */
public final class AdFlowManager {
    /**
     * Bound to the main looper, so every dispatchCallback call and the load timeout task run on
     * the main thread in the order they were posted.
     */
    public final Handler mainHandler;
    /**
     * Shared key/value store for the flow; it also holds the dispatch flags hasLoadFinishCallback,
     * hasShowCallback, hasShowErrorCallback, hasRewardCallback and isShowPhase that
     * dispatchCallback reads and writes. startFlow writes to it without a null check, so a null
     * value there ends as an adError.
     */
    public FlowContext flowContext;
    /**
     * Taken from the AdFlowConfig singleton in the constructor; startFlow and executeSceneById
     * re-read the flow config from it on every call.
     */
    public final AdFlowConfig flowConfig;

    /**
     * 当前场景 key
     */
    public String sceneKey;

    /**
     * 广告对象
     */
    public Object adModel;
    /**
     * Receiver of every dispatched callback; while it is null, postCallback drops callbacks
     * without queuing them.
     */
    public BaseAdController callbackHandler;
    /**
     * Runs components for both scenes and sub-scenes; shutdownExecutor stops it when an adError
     * arrives that is not a retry or component-timeout error.
     */
    public final DefaultComponentExecutor componentExecutor;
    /**
     * The pending load-timeout runnable; cleared and cancelled when adComplete or the first
     * terminal adError is dispatched.
     */
    public SceneTimeoutTask timeoutTask;
    public int counter;

    /**
     * Together with ERROR_COMPONENT_TIMEOUT, this code is exempt from executor shutdown in
     * dispatchCallback, so later components can still run after these errors.
     */
    private static final int ERROR_RETRY_NEXT = ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT;
    private static final int ERROR_FLOW_EXECUTION = ComponentError.LOAD_FAILED_INTERNAL_ERROR;
    private static final int ERROR_COMPONENT_NOT_FOUND = ComponentError.LOAD_FAILED_COMPONENT_NOT_FOUND;
    private static final int ERROR_COMPONENT_TIMEOUT = ComponentError.LOAD_FAILED_COMPONENT_SCENE_TIMEOUT;

    /**
     * During the show phase, an adError whose scene id equals this key does not become
     * onShowError.
     */
    static final String SCENE_KEY_LOAD_AD_SCENE = "load_ad_scene";

    /**
     * Used when the whole config is absent; passed as the reason to ConfigErrors.
     */
    private static final String NO_CONFIG = "config_null";
    /**
     * Used when a config exists but getAdFlowConfig returns null.
     */
    private static final String AD_FLOW_MISSING = "ad_flow_missing";
    /**
     * Used when flowId is not the one accepted value; the actual id is passed along with it.
     */
    private static final String FLOW_ID_MISMATCH = "flow_id_mismatch";

    /**
     * Only creates the executor and the main handler; flowContext, adModel and callbackHandler
     * remain null until the caller assigns them.
     */
    public AdFlowManager() {
        DefaultComponentExecutor executor = new DefaultComponentExecutor();
        counter = 0;
        mainHandler = new Handler(Looper.getMainLooper());
        flowConfig = AdFlowConfig.getInstance();
        componentExecutor = executor;
    }

    // ==================== 核心执行方法 ====================

    /**
     * 开始Load广告流程
     */
    public final void startFlow() {
        // Every failure inside this block, including a missing "scenes" object or a null
        // flowContext, is turned into a posted adError instead of being thrown.
        try {
            JSONObject config = flowConfig.getAdFlowConfig();
            if (config == null) {
                // 区分整体配置缺失与 adFlow 配置缺失
                String reason = NO_CONFIG;
                if (flowConfig != null && flowConfig.getConfig() != null) {
                    reason = AD_FLOW_MISSING;
                }
                postCallback("adError", ConfigErrors.INSTANCE.create(flowConfig, reason, null), null);
                return;
            }

            // 获取flowId并校验
            String flowId = config.optString("flowId");
            // optString returns "" for a missing flowId, so an absent id is also reported as a
            // mismatch.
            if (!"reward_video_flow".equals(flowId)) {
                postCallback("adError", ConfigErrors.INSTANCE.create(flowConfig, FLOW_ID_MISMATCH, flowId), null);
                return;
            }

            // getJSONObject throws JSONException when "scenes" is absent; the outer catch reports
            // that as an internal flow error.
            JSONObject scenes = config.getJSONObject("scenes");

            // The model is stored under default_ad_model so components can reach it; the timeout
            // lookup below reads it back as an AdUnit.
            flowContext.put("default_ad_model", adModel);
            // dispatchCallback only logs adStart, so nothing reaches the controller at this point.
            postCallback("adStart", null, null);
            // 开始执行Load广告流程
            executeScene("loadAd", scenes);
            // Default load timeout in milliseconds, used when no AdUnit setting supplies a
            // positive value.
            long timeout = 50000L;

            if (flowContext != null) {
                try {
                    // If the stored model is not an AdUnit, the ClassCastException is only logged
                    // and the 50 s default is kept.
                    AdUnit adUnit = (AdUnit) flowContext.get("default_ad_model");
                    if (adUnit != null) {
                        String adUnitId = adUnit.getAdUnitId();
                        int sdkAdType = adUnit.adType;
                        AdType adType = AdType.fromValue(sdkAdType);
                        // loadTimeout is in seconds: a setting of 30 gives 30 * 1000L = 30000 ms,
                        // while 0 or a negative value keeps the default. The long multiplication
                        // avoids int overflow.
                        int timeoutS = AdUnitSettingHolder.INSTANCE.getSetting(adType, adUnitId).loadTimeout;
                        if (timeoutS > 0) {
                            timeout = timeoutS * 1000L;
                        }
                    }
                } catch (Exception e) {
                    VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.concat("obtainLoadAdTimeOut, e = ", e));
                }
            }

            // 启动超时检查
            if (mainHandler != null) {
                // Removes any earlier timeout before replacing the field, so only one load timeout
                // is pending for this manager.
                mainHandler.removeCallbacks(timeoutTask);
            }
            timeoutTask = new SceneTimeoutTask(this);
            // The timer starts after executeScene returns. It is cancelled only by the adComplete
            // or terminal adError dispatch.
            mainHandler.postDelayed(timeoutTask, timeout);
        } catch (Exception e) {
            // The exception message is appended to the error text, so a missing scenes object
            // shows up in the reported message.
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Failed to execute flow config  "  + e.getMessage()), null);
        }
    }

    /**
     * 执行指定场景
     */
    public final void executeSceneById(String sceneId) {
        // Lookup order: first a top-level scene key equal to sceneId, then any sub-scene whose own
        // sceneId matches. The first match in key iteration order wins.
        try {
            JSONObject config = flowConfig.getAdFlowConfig();
            if (config == null) {
                throw new Exception("Ad flow config not found");
            }

            final JSONObject scenes = config.getJSONObject("scenes");
            
            // First try: direct lookup (sceneId == scene key)
            if (scenes.has(sceneId)) {
                // A direct key match runs the whole scene, including its component, rather than a
                // single sub-scene.
                executeScene(sceneId, scenes);
                return;
            }
            
            // Second try: search by subScene's sceneId
            Iterator<String> keys = scenes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A scene value that is not an object throws here and ends the whole search with
                // an adError, even if a later scene would have matched.
                JSONObject scene = scenes.getJSONObject(key);
                if (scene.has("subScenes")) {
                    JSONArray subScenes = scene.getJSONArray("subScenes");
                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject subScene = subScenes.getJSONObject(i);
                        if (sceneId.equals(subScene.optString("sceneId"))) {
                            // sceneKey is set to the parent scene's key, not the sub-scene id,
                            // because executeSubScene passes sceneKey into the ComponentCallback.
                            flowContext.currentScene = subScene;
                            this.sceneKey = key;
                            // The callback is given the parent scene and the full scenes map,
                            // matching what executeSubScenes builds.
                            SubSceneCallback callback = new SubSceneCallback(this, scene, scenes);
                            executeSubScene(subScene, subScenes, callback);
                            return;
                        }
                    }
                }
            }

            // Reported through the catch below as ERROR_FLOW_EXECUTION, carrying the requested id
            // in the message.
            throw new Exception("Scene not found: " + sceneId);
        } catch (Exception e) {
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Failed to execute scene by id "  + e.getMessage()), null);
        }
    }

    /**
     * 执行指定场景
     */
    public final void executeScene(String sceneKey, JSONObject scenes) throws JSONException {
        // Assigned before the lookup, so sceneKey already names the requested key even if
        // getJSONObject then throws to the caller.
        this.sceneKey = sceneKey;
        JSONObject scene = scenes.getJSONObject(sceneKey);
        flowContext.currentScene = scene;
        // The scene's sceneId, not its key, selects the component class; getString throws to the
        // caller when it is absent.
        String sceneId = scene.getString("sceneId");

        // 构造场景回调
        SceneCallback callback = new SceneCallback(this, scene, sceneKey, scenes);

        // 获取组件类并执行
        Class<? extends IComponent> componentClass = ComponentHub.getInstance().getComponentClass(sceneId);
        // An unregistered component ends the flow with an adError carrying the component id. No
        // component runs.
        if (componentClass == null) {
            postCallback("adError", ComponentError.createCustomInternalMsg(ERROR_COMPONENT_NOT_FOUND, "component_id="  + sceneId), null);
            return;
        }
        try {
            // newInstance needs an accessible no-arg constructor; any failure, Errors included, is
            // caught below and posted as adError.
            IComponent component = componentClass.newInstance();
            com.vallania.sdk.flow.components.SceneComponent annotation =
                    componentClass.getAnnotation(com.vallania.sdk.flow.components.SceneComponent.class);
            // A component without the annotation defaults to the main thread; only an explicit
            // non-MAIN threadMode uses the worker.
            boolean isMainThread = (annotation == null ||
                    annotation.threadMode() == com.vallania.sdk.flow.components.SceneComponent.ThreadMode.MAIN);
            if (isMainThread) {
                componentExecutor.executeOnMainThread(component, flowContext, callback, scene);
            } else {
                componentExecutor.executeOnWorkerThread(component, flowContext, callback, scene);
            }
        } catch (Throwable e) {
            postCallback("adError", ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Failed to execute component: "  + sceneId  + " "  + e.getMessage()), null);
        }
    }

    /**
     * 执行子场景列表，从 priority 为 1 的子场景开始
     */
    public final void executeSubScenes(JSONArray subScenes, JSONObject scene, JSONObject allScenes) throws JSONException {
        // Only priority 1 starts the chain. A missing priority defaults to 0 and is never chosen;
        // for priorities [2, 1, 1], index 1 is taken.
        JSONObject firstSubScene = null;
        for (int i = 0; i < subScenes.length(); i++) {
            JSONObject subScene = subScenes.getJSONObject(i);
            if (subScene.optInt("priority", 0) == 1) {
                firstSubScene = subScene;
                break;
            }
        }
        // With no priority-1 entry, both onShowError and callback.finish() run, because the method
        // does not return here.
        if (firstSubScene == null) {
            postCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "firstSubScene is null"), null);
        }
        SubSceneCallback callback = new SubSceneCallback(this, scene, allScenes);
        if (firstSubScene != null) {
            VallaniaLog.log(AdLogEvent.CUSTOM, "Starting sub-scenes execution");
            // Execution stops after the first sub-scene. Any later sub-scenes are reached only
            // through the callbacks given the subScenes array.
            executeSubScene(firstSubScene, subScenes, callback);
            return;
        }
        callback.finish();
    }

    /**
     * 执行子场景
     */
    public final void executeSubScene(JSONObject subScene, JSONArray subScenes, SubSceneCallback callback) {
        try {
            // A sub-scene without sceneId throws here; the catch below logs it and posts adError.
            final String sceneId = subScene.getString("sceneId");
            // sceneName only labels log lines, and falls back to the sceneId.
            String sceneName = subScene.optString("sceneName", sceneId);

            VallaniaLog.log(AdLogEvent.CUSTOM, "====================");
            VallaniaLog.log(AdLogEvent.CUSTOM, "---- [SubScene: "  + sceneName  + "] START ----");

            // Updated before the component runs, so components reading currentScene see this
            // sub-scene.
            flowContext.currentScene = subScene;

            // opt returns null only when the key is absent; an explicit JSON null yields
            // JSONObject.NULL and takes the timed branch.
            Object timeoutObj = subScene.opt("timeout");

            // 创建组件回调
            final ComponentCallback componentCallback = new ComponentCallback(
                    this, subScene, subScenes, callback, flowContext, sceneKey, sceneId, sceneName);

            // Without a timeout key, nothing limits how long the component may take to report.
            if (timeoutObj == null) {
                // timeout 为 null：无限制执行
                Class<? extends IComponent> componentClass = ComponentHub.getInstance().getComponentClass(sceneId);
                if (componentClass != null) {
                    try {
                        IComponent component = componentClass.newInstance();
                        com.vallania.sdk.flow.components.SceneComponent annotation =
                                componentClass.getAnnotation(com.vallania.sdk.flow.components.SceneComponent.class);
                        boolean isMainThread = (annotation == null ||
                                annotation.threadMode() == com.vallania.sdk.flow.components.SceneComponent.ThreadMode.MAIN);

                        if (isMainThread) {
                            componentExecutor.executeOnMainThread(component, flowContext, componentCallback, subScene);
                        } else {
                            componentExecutor.executeOnWorkerThread(component, flowContext, componentCallback, subScene);
                        }
                    } catch (Exception e) {
                        // Instantiation failure goes to the component callback instead of a direct
                        // adError, so the callback decides how the flow continues.
                        componentCallback.onError(ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Failed to create component"));
                    }
                } else {
                    // An unknown component is also routed through componentCallback.onError,
                    // unlike executeScene, which posts adError itself.
                    componentCallback.onError(ComponentError
                            .createCustomInternalMsg(ERROR_COMPONENT_NOT_FOUND, "component_id="  + sceneId));
                }
            } else {
                // 有 timeout 值：执行时带超时控制
                int timeout = 50000;
                // The timeout may be an expression resolved against flowContext. A non-numeric
                // result keeps 50000 ms, and intValue truncates, so 1500.9 becomes 1500 ms.
                Object resolved = AdAssetUtils.resolveValue(timeoutObj, flowContext);
                if (resolved instanceof Number) {
                    timeout = ((Number) resolved).intValue();
                }
                executeComponentWithTimeout(sceneId, flowContext, componentCallback, timeout, subScene);
            }
        } catch (Throwable e) {
            // Failures here are logged and reported as an adError.
            VallaniaLog.log(AdLogEvent.CUSTOM, LogFormatter.concat("    >> [AdFlowManager]  executeSubScene Failed: ", e));
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Failed to execute sub scene "  + e.getMessage()), null);
        }
    }


    /**
     * Starts a main-looper timer and runs the component with a wrapper callback that shares the
     * timer and the one-shot flag. Whichever of timeout or exception claims the flag first reports
     * to originalCallback, and the other path stays silent.
     */
    public final void executeComponentWithTimeout(String sceneId, FlowContext flowContext,
                                             ComponentCallback originalCallback, int timeout, JSONObject currentScene) {

        Class<? extends IComponent> componentClass = ComponentHub.getInstance().getComponentClass(sceneId);
        if (componentClass == null) {
            originalCallback.onError(ComponentError
                    .createCustomInternalMsg(ERROR_COMPONENT_NOT_FOUND, "component_id="  + sceneId));
            return;
        }

        // compareAndSet(false, true) succeeds only once, so at most one error reaches
        // originalCallback through this method's two paths.
        final AtomicBoolean timeoutFired = new AtomicBoolean(false);
        try {
            IComponent component = componentClass.newInstance();

            // The timer always runs on the main looper, even when the component runs on a worker
            // thread.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());

            final Runnable timeoutRunnable = () -> {
                if (timeoutFired.compareAndSet(false, true)) {
                    originalCallback.onError(ComponentError
                            .createCustomInternalMsg(ERROR_COMPONENT_TIMEOUT, "Component timeout: "  + sceneId  + ", timeoutMs="  + timeout));
                }
            };

            TimeoutWrapperCallback timeoutWrapperCallback = new TimeoutWrapperCallback(timeoutFired, timeoutHandler, timeoutRunnable, originalCallback);
            // Posted before the component starts. With timeout = 3000, onError with the
            // scene-timeout code fires after 3 s unless the flag has already been claimed.
            timeoutHandler.postDelayed(timeoutRunnable, timeout);

            com.vallania.sdk.flow.components.SceneComponent annotation =
                    componentClass.getAnnotation(com.vallania.sdk.flow.components.SceneComponent.class);
            boolean isMainThread = (annotation == null ||
                    annotation.threadMode() == com.vallania.sdk.flow.components.SceneComponent.ThreadMode.MAIN);

            if (isMainThread) {
                componentExecutor.executeOnMainThread(component, flowContext, timeoutWrapperCallback, currentScene);
            } else {
                componentExecutor.executeOnWorkerThread(component, flowContext, timeoutWrapperCallback, currentScene);
            }
        } catch (Throwable e) {
            // If instantiation throws, no timer has been posted yet; if a later step throws,
            // claiming the flag makes the still-pending timer a no-op when it fires.
            if (timeoutFired.compareAndSet(false, true)) {
                originalCallback.onError(ComponentError
                        .createCustomInternalMsg(ERROR_FLOW_EXECUTION, "Component exception: "  + sceneId));
            }
        }
    }


    /**
     * 处理Intermediate State
     */
    public final void handleIntermediateState(ApiRequest request, FlowContext flowContext) {
        // Reads the scene config from request.args "config", collects the API entries whose apikey
        // equals request.key, and runs those written in @{...} form. Any failure is only logged.
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdFlowManager] Handling intermediate state: "  + request.key);

            // A non-JSONObject value throws ClassCastException, which the outer catch logs.
            JSONObject currentScene = (JSONObject) request.args.get("config");
            if (currentScene == null) {
                return;
            }

            // Get IntermediateState array
            final JSONArray intermediateState = currentScene.optJSONArray("IntermediateState");
            if (intermediateState == null) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdFlowManager] No intermediate state config found");
                return;
            }

            // Find APIs for current key
            final String currentKey = request.key;
            final List<ApiCall> apisToExecute = new ArrayList<>();

            for (int i = 0; i < intermediateState.length(); i++) {
                final JSONObject item = intermediateState.getJSONObject(i);
                String apiKey = item.optString("apikey");

                // Check if key matches
                if (TextUtils.isEmpty(apiKey) || !currentKey.equals(apiKey)) {
                    continue;
                }

                // When an item has both "api" and "apis", only "api" is used. An empty single api
                // is still added but later skipped by the "@{" check.
                if (item.has("api")) {
                    String api = item.optString("api");
                    boolean async = item.optBoolean("async", false);
                    apisToExecute.add(new ApiCall(api, async));
                } else if (item.has("apis")) {
                    JSONArray apis = item.optJSONArray("apis");
                    if (apis != null) {
                        for (int j = 0; j < apis.length(); j++) {
                            final JSONObject apiItem = apis.getJSONObject(j);
                            String api = apiItem.optString("api");
                            boolean async = apiItem.optBoolean("async", false);
                            if (!TextUtils.isEmpty(api)) {
                                apisToExecute.add(new ApiCall(api, async));
                            }
                        }
                    }
                }
            }

            // Execute all APIs in @{...} format
            for (ApiCall apiCall : apisToExecute) {
                // Calls not starting with "@{" are skipped silently, yet still counted in the
                // final log line.
                if (!apiCall.api.startsWith("@{")) {
                    continue;
                }
                // Handle @{this.xxxxx} format - trigger callback instead of API call
                if (apiCall.api.contains("@{this.")) {
                    triggerThisCall(apiCall.api, request);
                    continue;
                }

                try {
                    // The request is passed into the config and the callback so results can be
                    // tied back to it.
                    final ApiCallConfig config = new ApiCallConfig(apiCall.api, apiCall.async, request);
                    ApiRegistry.INSTANCE.execute(config, flowContext, new ApiCallback(request));
                } catch (Exception ex) {
                    // A failing call is logged and the loop goes on with the remaining calls.
                    VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute API", ex);
                }
            }

            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [AdFlowManager] Executed "  + apisToExecute.size()  + " APIs for key: "  + currentKey);

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle intermediate state", e);
        }
    }

    /**
     * 触发 @{this.xxxx()} 回调
     * 格式: @{this.callbackName()}
     */
    public final void triggerThisCall(String apiValue, ApiRequest request) {
        // Example: "@{this.onAdShow()}" becomes "this.onAdShow()", splits into ["this.onAdShow",
        // ")"], and gives methodPath "onAdShow".
        try {
            // 解析格式: @{this.callbackName()}
            String content = apiValue.substring(2, apiValue.length() - 1);
            String[] parts = content.split("\\(");
            // Zero or several "(" characters make the format invalid; the catch then reports false
            // to the request callback.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid this call format: " + apiValue);
            }

            // Drops the five characters of "this."; the caller only checks that "@{this." appears
            // somewhere in the value.
            String methodPath = parts[0].substring(5); // 去掉 "this."
            String argsStr = parts[1].replace(")", "");

            VallaniaLog.log(AdLogEvent.CUSTOM, "Executing this call: " + apiValue + " -> triggerCallback(" + methodPath + ")");

            // 触发回调
            postCallback(methodPath, null, null);

            ApiResultCallback onLoadCallback = request.callback;
            if (null != onLoadCallback) {
                // Success is reported as soon as the callback is posted, before it is dispatched
                // on the main thread.
                onLoadCallback.onResult(request.key, true);
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, LogMessageBuilder.concat("Failed to handle this call: ", apiValue), e);
            ApiResultCallback onLoadCallback = request.callback;
            if (null != onLoadCallback) {
                onLoadCallback.onResult(request.key, false);
            }
        }
    }

    // ==================== 回调触发 ====================

    public final void postCallback(String callbackName, ComponentError error, String currentSceneId) {
        // Dispatch is deferred to the main looper, so callbacks run in posting order and after the
        // current main-thread task finishes.
        if (callbackHandler == null) return;
        mainHandler.post(() -> {
            // 触发回调
            dispatchCallback(callbackName, error, currentSceneId);
        });
    }

    /**
     * In the switch, "break" means the callback was suppressed (or, for adStart, only logged), and
     * "return" means it was delivered. A null name throws inside the switch and is logged by the
     * catch.
     */
    public final void dispatchCallback(String callbackName, ComponentError error, String currentSceneId) {
        try {
            switch (callbackName) {
                case "adError":
                    // With no flow context, adError goes straight to onLoadError with a null
                    // context, skipping the flags.
                    if (flowContext == null) {
                        if (callbackHandler != null) {
                            callbackHandler.onLoadError(null, error);
                            return;
                        }
                    }
                    // 重试(20111)或组件超时(20117)时不关闭ComponentExecutor
                    if (error != null && (error.getErrorCode() != ERROR_RETRY_NEXT && error.getErrorCode() != ERROR_COMPONENT_TIMEOUT)) {
                        shutdownExecutor();
                    }

                    if (callbackHandler != null) {
                        // Once load has finished, an adError never produces a second onLoadError.
                        // Example: isShowPhase TRUE, hasShowCallback absent and a null scene id
                        // lead to onShowError and set both show flags.
                        Boolean hasLoadFinish = (Boolean) flowContext.get("hasLoadFinishCallback");
                        if (hasLoadFinish != null && hasLoadFinish) {
                            Boolean isShowPhase = (Boolean) flowContext.get("isShowPhase");
                            Boolean showDispatched = (Boolean) flowContext.get("hasShowCallback");
                            if (Boolean.TRUE.equals(isShowPhase)) {
                                if (showDispatched != null && showDispatched) {
                                    break;
                                }
                                // show 阶段的加载失败走 show error 回调
                                if (!SCENE_KEY_LOAD_AD_SCENE.equals(currentSceneId)) {
                                    flowContext.put("hasShowCallback", Boolean.TRUE);
                                    flowContext.put("hasShowErrorCallback", Boolean.TRUE);
                                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onShowError (show phase adError)");
                                    callbackHandler.onShowError(flowContext, error);
                                }
                            }
                            break;
                        }
                        VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adError 但是hasMoreAds为false");
                        // The first adError before load completion is terminal: it marks load
                        // finished, cancels the load timeout, and notifies the controller.
                        flowContext.put("hasLoadFinishCallback", Boolean.TRUE);
                        if (null != timeoutTask) {
                            mainHandler.removeCallbacks(timeoutTask);
                            timeoutTask = null;
                        }
                        callbackHandler.onLoadError(flowContext, error);
                    }
                    return;
                case "onShowError":
                    // Shares hasShowCallback with onAdShow, so whichever of show or show-error is
                    // dispatched first blocks the other.
                    Boolean hasDispatchedShowError = (Boolean) flowContext.get("hasShowCallback");
                    if (hasDispatchedShowError != null && hasDispatchedShowError) {
                        break;
                    }
                    flowContext.put("hasShowCallback", Boolean.TRUE);
                    flowContext.put("hasShowErrorCallback", Boolean.TRUE);
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onShowError");
                    callbackHandler.onShowError(flowContext, error);
                    return;

                case "onLeaveApp":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onLeaveApp");
                    callbackHandler.onLeaveApp(flowContext);
                    return;

                case "onAdShow":
                    Boolean hasDispatchedShow = (Boolean) flowContext.get("hasShowCallback");
                    if (hasDispatchedShow != null && hasDispatchedShow) {
                        break;
                    }
                    flowContext.put("hasShowCallback", Boolean.TRUE);
                    // Setting FALSE here is what lets onEndCardShow through after a successful
                    // show.
                    flowContext.put("hasShowErrorCallback", Boolean.FALSE);
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onAdShow");
                    callbackHandler.onAdShow(flowContext);
                    return;

                case "onEndCardShow":
                    // onEndCardShow has no once-only flag of its own; it is only suppressed after
                    // a show error.
                    if (flowContext.get("hasShowErrorCallback") != null && (Boolean) (flowContext.get("hasShowErrorCallback"))) {
                        break;
                    }
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onEndCardShow");
                    callbackHandler.onEndCardShow(flowContext);
                    return;

                case "onVideoComplete":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onVideoComplete");
                    callbackHandler.onVideoComplete(flowContext);
                    return;
                case "adReward":
                    // The reward reaches the controller only once per flow context.
                    Boolean hasDispatchedReward = (Boolean) flowContext.get("hasRewardCallback");
                    if (hasDispatchedReward != null && hasDispatchedReward) {
                        break;
                    }
                    flowContext.put("hasRewardCallback", Boolean.TRUE);
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adReward");
                    callbackHandler.onAdReward(flowContext);
                    return;

                case "adSkip":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adSkip");
                    callbackHandler.onAdSkip(flowContext);
                    return;

                // adStart is only logged, never forwarded.
                case "adStart":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adStart ");
                    break;

                case "adComplete":
                    // Shares hasLoadFinishCallback with adError, so a completed load blocks a
                    // later load error and the reverse.
                    Boolean hasDispatchedComplete = (Boolean) flowContext.get("hasLoadFinishCallback");
                    if (hasDispatchedComplete != null && hasDispatchedComplete) {
                        break;
                    }
                    flowContext.put("hasLoadFinishCallback", Boolean.TRUE);
                    if (null != timeoutTask) {
                        mainHandler.removeCallbacks(timeoutTask);
                        timeoutTask = null;
                    }
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adComplete ");
                    callbackHandler.onAdComplete(flowContext);
                    return;

                case "adClick":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: adClick");
                    // Clicks go to the controller's AdCallback with ad info instead of a
                    // controller method, and are skipped when no AdCallback is set.
                    AdCallback adCallback = callbackHandler.getAdCallback();
                    if (adCallback != null) {
                        adCallback.onAdClick(callbackHandler.getAdInfo(flowContext));
                    }
                    return;

                case "onAdClose":
                    VallaniaLog.log(AdLogEvent.CUSTOM, "触发回调: onAdClose");
                    callbackHandler.onAdClose(flowContext);
                    return;

                default:
                    // Unknown callback names are ignored.
                    return;
            }

        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, LogMessageBuilder.concat("Failed to trigger callback: ", callbackName), e);
        }
    }

    /**
     * Failures while shutting down are only logged, so dispatchCallback goes on to notify the
     * controller.
     */
    public final void shutdownExecutor() {
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "Shutting down component executor after load flow completion");
            if (componentExecutor != null) {
                componentExecutor.shutdown();
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Error shutting down component executor", e);
        }
    }

    /**
     * Both branches post the same error, because instanceof is false only for null; the scene id
     * is always null, so the load_ad_scene exemption never applies.
     */
    public final void onComponentError(String callbackName, ComponentError error) {
        if (error instanceof ComponentError) {
            postCallback(callbackName, error, null);
        } else {
            postCallback(callbackName,null,null);
        }
    }

    /**
     * 处理自定义事件
     */
    public final void handleCustomEvent(HashMap eventData) {
        // Needs a String under "custom_event"; "custom_params" may be any value or null. The
        // controller is called on the caller's thread, not through mainHandler.
        VallaniaLog.log(AdLogEvent.CUSTOM,  "AdFlowManager received event: "  + "custom_event"  + ", data: "  + eventData);
        try {
            Object customEvent = eventData.get("custom_event");
            if (!(customEvent instanceof String)) {
                return;
            }
            Object customParams = eventData.get("custom_params");
            if (null != callbackHandler) {
                callbackHandler.onExtraChanged((String) customEvent, customParams);
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE,  "handleCustomEvent exception ", e);
        }
    }

    /**
     * 执行场景的 onComplete API
     */
    public static void runOnCompleteApis(JSONObject currentScene,FlowContext flowContext) throws JSONException {
        // The String form runs only when wrapped in @{...} and always async. The array form
        // defaults async to true, whereas handleIntermediateState defaults it to false. No result
        // callback is given.
        if (!currentScene.has("onComplete")) {
            return;
        }
        Object onCompleteObj = currentScene.get("onComplete");

        if (onCompleteObj instanceof String) {
            String command = (String) onCompleteObj;
            if (command.startsWith("@{") && command.endsWith("}")) {
                ApiRegistry apiRegistry = ApiRegistry.INSTANCE;
                apiRegistry.execute(new ApiCallConfig(command, true), flowContext, null);
            }
        } else if (onCompleteObj instanceof JSONArray) {
            JSONArray onCompleteArray = (JSONArray) onCompleteObj;
            for (int i = 0; i < onCompleteArray.length(); i++) {
                final JSONObject apiCall = onCompleteArray.getJSONObject(i);
                // An entry without "api", or a non-object entry, throws JSONException to the
                // caller and skips the remaining entries.
                String api = apiCall.getString("api");
                boolean async = apiCall.optBoolean("async", true);
                ApiCallConfig call = new ApiCallConfig(api, async);
                JSONObject parameters = apiCall.optJSONObject("parameters");
                if (parameters != null) {
                    Map<String, Object> params = new HashMap<>();
                    Iterator<String> keys;
                    // Parameters are copied key by key; a key that fails to read is skipped, and
                    // the rest are still passed.
                    try {
                        keys = parameters.keys();
                        while (keys.hasNext()) {
                            try {
                                String key = keys.next();
                                Object value = parameters.get(key);
                                params.put(key, value);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                    call.parameters  = params;
                }
                ApiRegistry.INSTANCE.execute(call, flowContext, null);
            }
        }
    }

    /**
     * 处理场景结束，可能触发回调或下一个场景
     */
    public final void handleSceneEnd(JSONObject currentScene, String currentSceneKey, JSONObject allScenes) {
        // Posts the scene's onSuccessCallback, then runs nextScene if one is set. Because the
        // callback is posted, it is dispatched after executeScene returns when called on the main
        // thread.
        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
        String message = "==================== [Scene: ";
        VallaniaLog.log (adLogEvent, StringFormatter.concat (message,
                currentSceneKey, "] END ===================="));
        handleSuccessCallbackIfNeeded(currentScene);

        if (currentScene.has("nextScene")) {
            try {
                // Example: {sceneId:"x", onSuccessCallback:"adComplete", nextScene:"showAd"} posts
                // adComplete and then executes scenes["showAd"]. A key missing from allScenes
                // throws here and is reported with the current scene's id.
                String nextSceneKey = currentScene.getString("nextScene");
                executeScene(nextSceneKey, allScenes);
            } catch (JSONException e) {
                VallaniaLog.log(AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to get next scene", e);
                String sceneId = currentScene.optString("sceneId");
                postCallback("adError",
                        ComponentError.createCustomInternalMsg(ERROR_FLOW_EXECUTION,
                                "Failed to get next scene " + e.getMessage()), sceneId);
            }
            return;
        }
    }

    /**
     * optString with a null fallback returns null when the key is absent, and isEmpty treats null
     * and "" alike, so no callback is posted in either case.
     */
    private void handleSuccessCallbackIfNeeded(JSONObject currentScene) {
        String onSuccessCallback = currentScene.optString("onSuccessCallback", null);
        String sceneId = currentScene.optString("sceneId", "unknown");

        // 记录成功回调
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "handleSuccessCallbackIfNeeded: 场景["+sceneId+"] 结束，onSuccessCallback="+onSuccessCallback);

        if (!TextUtils.isEmpty(onSuccessCallback)) {
            postCallback(onSuccessCallback, null, null);
        }
    }

}
