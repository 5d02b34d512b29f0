/*
 * Runs a JSON-configured ad loading flow. startFlow reads the flow config, checks its flowId,
 * starts telemetry, posts adStart, runs the "loadAd" scene and arms an overall timer. Each scene's
 * sceneId picks a component class from ComponentRegistry, which is created by reflection and run
 * on ComponentExecutor. When a scene succeeds, onSceneSuccess finishes telemetry, posts the
 * scene's success callback and chains to its nextScene, while sub-scenes start from their
 * priority-1 entry and can be timeout guarded. Outward events go through postCallback to the main
 * thread, where triggerCallback uses flags in the shared FlowContext so that load-finished and
 * show events reach the dispatcher once.
 */
package com.vallania.sdk.flow;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdResponseValidator;
import com.vallania.sdk.base.telemetry.Telemetry;
import com.vallania.sdk.callbacks.AdCallbacks;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告流程管理器
 * 负责管理整个广告加载流程的执行，包括场景的顺序执行、组件调用、结果回调等
 */
public final class FlowManager {
    
    /**
     * Shared by every scene and sub-scene of the flow; triggerCallback shuts it down on an adError
     * unless the error is null or carries the component-timeout code.
     */
    public final ComponentExecutor executor;


    // 配置
    public final AdFlowConfig flowConfig;

    
    /**
     * Receiver of every outward callback; while it is null, postCallback drops each event, adStart
     * included, so it must be assigned before startFlow.
     */
    public AdController eventDispatcher = null;
    
    // 流程上下文
    public FlowContext adFlowContext;
    
    // 当前场景ID
    public String currentSceneId;
    
    /**
     * Bound to the main looper, so every triggerCallback and the flow timer run on the main
     * thread, in the order they were posted.
     */
    public final android.os.Handler mainHandler;

    /**
     * The overall flow timer armed by startFlow; the first adError or adComplete that reaches the
     * dispatcher removes it and sets this to null.
     */
    public FlowTimeoutTask timeoutTask;

    public int retryCount = 0;

    /**
     * Stored in the context under "default_ad_model" when startFlow runs, so it must be set before
     * that call.
     */
    public Object defaultAdModel;

    // 遥测数据管理（按 adFlowId 管理）
    public Telemetry telemetry;
    /**
     * 无参构造函数
     */
    public FlowManager() {
        // The singleton is only held here; startFlow and executeSceneById each fetch the config
        // from it again.
        this.flowConfig = AdFlowConfig.getInstance();
        this.executor = new ComponentExecutor();
        // 初始化主线程Handler
        this.mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    }

    /**
     * Preconditions: adFlowContext and eventDispatcher must be set; any exception on the way, such
     * as a missing "scenes" object or "loadAd" scene, ends in the catch below as an adError.
     */
    public final void startFlow() {
        try {
            JSONObject adFlowConfig = this.flowConfig.getAdFlowConfig();
            if (adFlowConfig == null) {
                postCallback("adError",  ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flow config is null"));
                return;
            }

            // optString yields an empty string for a missing flowId, so only the exact value
            // "reward_video_flow" lets the flow continue.
            if (!"reward_video_flow".equals(adFlowConfig.optString("flowId"))) {
                postCallback("adError",  ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flowId is error"));
                return;
            }

            // A new Telemetry is made for each run, before adStart is posted, because
            // triggerCallback calls telemetry.start for adStart without a null check.
            this.telemetry = new Telemetry();

            //  构建流程数据表
            JSONObject scenes = adFlowConfig.getJSONObject("scenes");
            // A null adFlowContext throws here; the catch posts adError, and triggerCallback then
            // calls onLoadFailed(error, null) because the context is null.
            this.adFlowContext.put("default_ad_model",defaultAdModel);
            // Posted before the first scene runs, so on the main thread adStart comes before any
            // event that scene's component produces.
            postCallback("adStart",null);
            // Returns as soon as the component is submitted; the component's result arrives later
            // through SceneCallback.
            JSONObject startScene = executeScene("loadAd", scenes);
            // The timeout can be a plain number or a value that AdResponseValidator resolves
            // against the context; for example 8000 gives an 8 s timer, while a missing or
            // non-numeric result gives 50000 ms.
            Object timeoutObj = AdResponseValidator.resolve(startScene.opt("timeout"), adFlowContext);
            int timeoutMs = (timeoutObj instanceof Number)
                    ? ((Number) timeoutObj).intValue()
                    : 50000;

            long delay = timeoutMs;
            if (mainHandler != null) {
                // Clears a timer left from an earlier startFlow on this manager, so only one flow
                // timer is pending.
                mainHandler.removeCallbacks(timeoutTask);
            }
            timeoutTask = new FlowTimeoutTask(this);
            assert mainHandler != null;
            mainHandler.postDelayed(timeoutTask, delay);
        } catch (Exception e) {
            Log.e("AdFlowManager", "Failed to execute flow", e);
            postCallback("adError",  ComponentError.createCustomInternalMsg(
                ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute flow config  " + e.getMessage()));
        }
    }


    /**
     * 执行场景
     */
    public final JSONObject executeScene(String sceneId, JSONObject scenes) throws JSONException {


        // Records the top-level scene key; executeSubScene later uses it as the parent id for
        // sub-scene telemetry.
        currentSceneId = sceneId;
        // Throws JSONException for an unknown key, and the caller handles it: startFlow,
        // onSceneSuccess and executeSceneById each catch it and post adError.
        JSONObject scene = scenes.getJSONObject(sceneId);
        
        // Exposes the running scene's config to the component through the shared context;
        // sub-scenes overwrite it when they start.
        this.adFlowContext.currentScene = scene;

        // 具体的场景ID（从 JSON 获取）
        String specificSceneId = scene.optString("sceneId", currentSceneId);
        // 广告流程ID（从 FlowContext 获取）
        String adFlowId = (String) this.adFlowContext.get("adFlowId");

        // Telemetry starts only when the scene's telemetry.enabled is true; see
        // isTelemetryEnabled.
        if (isTelemetryEnabled(scene)) {
            this.telemetry.start(specificSceneId, adFlowId);
        }
        // Unlike the optString above, getString throws when sceneId is missing, and by then
        // telemetry may already have started.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "==================== [Scene: " + currentSceneId + "] START ====================");

        
        // 获取场景配置信息
        String sceneIdFromConfig = scene.getString("sceneId");

        // 创建回调处理
        SceneCallback callback = new SceneCallback(this,scene,sceneId,scenes);
        // The component is looked up by the scene's sceneId field, not by its key in "scenes"; if
        // nothing is registered, adError is posted.
        Class<?> componentClass = ComponentRegistry.getInstance().getComponentClass(sceneIdFromConfig);
        if (componentClass != null) {
            try {
                // 创建组件实例
                IComponent component = (IComponent) componentClass.newInstance();
        
                SceneComponent sceneComponent = componentClass.getAnnotation(SceneComponent.class);

                // Callbacks go to the main thread by default; only a SceneComponent annotation
                // with a threadMode other than MAIN turns this off.
                boolean needsCallbackOnMainThread = true;
                if (sceneComponent != null) {
                    SceneComponent.ThreadMode threadMode = sceneComponent.threadMode();
                    needsCallbackOnMainThread = threadMode == SceneComponent.ThreadMode.MAIN;
                }
        
                // 提交组件执行到线程池
                executor.execute(component, adFlowContext, callback, needsCallbackOnMainThread, scene);
            } catch (Exception e) {
                Log.e("AdFlowManager", "Failed to execute component: " + sceneIdFromConfig, e);
                postCallback("adError",  ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute component: " + sceneIdFromConfig + " " + e.getMessage()));
            }
        } else {
            Log.e("AdFlowManager", "Component not found for ID: " + sceneIdFromConfig);
            postCallback("adError",  ComponentError.createCustomInternalMsg(
                ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found for ID: " + sceneIdFromConfig));
        }
        
        // The scene is returned even when its component was missing or failed, so startFlow still
        // reads its timeout and arms the flow timer.
        return scene;
    }
    
    /**
     * 执行子场景
     * @param subScenes 子场景数组
     * @param currentScene 当前场景配置
     * @param scenes 所有场景配置
     */
    public final void executeSubScenes(JSONArray subScenes, JSONObject currentScene, JSONObject scenes) throws JSONException {
        // 查找优先级为1的子场景（第一个执行）
        JSONObject firstSubScene = null;
        // Takes the first entry whose priority is exactly 1; entries without a priority count as
        // 0, and the whole array travels on to executeSubScene.
        for (int i = 0; i < subScenes.length(); i++) {
            JSONObject subScene = subScenes.getJSONObject(i);
            if (subScene.optInt("priority", 0) == 1) {
                firstSubScene = subScene;
                break;
            }
        }
        // With no priority-1 entry, onShowError is posted, which also sets hasShowCallback so a
        // later onAdShow is dropped.
        if (firstSubScene == null) {
            postCallback("onShowError",  ComponentError.createCustomInternalMsg(
                    ComponentError.SHOW_FAILED_INTERNAL_ERROR, "firstSubScene is null"));
        }

        // 初始化子场景管理器
        SubSceneCompletion subSceneCompletion = new SubSceneCompletion(this,currentScene, scenes);

        // 执行第一个子场景
        if (firstSubScene != null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Starting sub-scenes execution");
            executeSubScene(firstSubScene, subScenes, subSceneCompletion);
        } else {
            // The completion manager is told straight away, without any sub-scene having run.
            subSceneCompletion.complete();
        }
    }
    
    /**
     * 执行子场景
     * @param subScene 子场景配置
     * @param subScenes 所有子场景配置（用于继续执行其他子场景）
     * @param completionManager 子场景完成管理器
     */
    public final void executeSubScene(JSONObject subScene, JSONArray subScenes, SubSceneCompletion completionManager) {
        SubSceneCallback callback;
        Class<?> componentClass;
        try {
            // A missing sceneId throws and reaches the first catch below, which only logs, so
            // neither the callback nor the completion manager hears about it.
            String subSceneId = subScene.getString("sceneId");
            String subSceneName = subScene.optString("sceneName", subSceneId);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + subSceneName + "] START ----");

            // Sub-scene telemetry is started with the parent scene id and the sub-scene id.
            if (isTelemetryEnabled(subScene)){
                telemetry.start(currentSceneId,subSceneId);
            }
            this.adFlowContext.currentScene = subScene;

            // 获取超时配置
            Object timeoutObj = subScene.opt("timeout");

            final String finalSubSceneId = subSceneId;
            final String finalSubSceneName = subSceneName;

            // One callback serves both paths; it carries the parent scene id and the completion
            // manager so the sub-scene sequence can continue.
            callback = new SubSceneCallback(this, subScene, subScenes,
                    completionManager, adFlowContext, currentSceneId, finalSubSceneId, finalSubSceneName);

            // 如果有超时配置，使用超时保护机制
            if (timeoutObj != null) {
                Object timeoutValue = AdResponseValidator.resolve(subScene.opt("timeout"), adFlowContext);
                int timeoutMs = (timeoutValue instanceof Number)
                        ? ((Number) timeoutValue).intValue()
                        : 50000;

                // 使用超时保护机制执行组件
                runComponentWithTimeout(finalSubSceneId, adFlowContext, callback, timeoutMs, subScene);
                // The guarded path does its own registry lookup and instantiation, so nothing
                // below runs for it.
                return;
            }

            // 正常执行组件（无超时）
            componentClass = ComponentRegistry.getInstance().getComponentClass(finalSubSceneId);
            // A missing component is reported through the sub-scene callback on the calling
            // thread, not through postCallback.
            if (componentClass == null) {

                callback.onError(ComponentError.createCustomInternalMsg(
                        ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found: " + finalSubSceneId));
                return;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    AdErrorFormatter.format("    >> [AdFlowManager]  executeSubScene Failed: ", e));
            return;
        }

        // Kept apart from the first try so that callback and componentClass are known to be
        // assigned when errors are reported here.
        try {
            IComponent component = (IComponent) componentClass.newInstance();

            SceneComponent sceneComponent = componentClass.getAnnotation(SceneComponent.class);
            boolean needsCallbackOnMainThread = true;
            if (sceneComponent != null) {
                SceneComponent.ThreadMode threadMode = sceneComponent.threadMode();
                needsCallbackOnMainThread = threadMode == SceneComponent.ThreadMode.MAIN;
            }

            executor.execute(component, adFlowContext, callback, needsCallbackOnMainThread, subScene);
        } catch (Exception e) {
            // Creation or submission errors go to callback.onError; if that handler throws as
            // well, the error is only logged.
            try {
                callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to create component"));
            } catch (Exception ex) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        AdErrorFormatter.format("    >> [AdFlowManager]  executeSubScene Failed: ", ex));
            }
        }
    }

    /**
     * 使用超时保护机制执行组件
     * @param componentId 组件ID
     * @param context 流程上下文
     * @param callback 原始回调
     * @param timeoutMs 超时时间
     * @param config 场景配置
     */
    public final void runComponentWithTimeout(String componentId, FlowContext context,
            final SubSceneCallback callback, final int timeoutMs, JSONObject config) {
        
        // A missing component fails through callback.onError before any timer exists.
        Class<?> componentClass = ComponentRegistry.getInstance().getComponentClass(componentId);
        if (componentClass == null) {
            callback.onError(ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found: " + componentId));
            return;
        }

        try {
            IComponent component = (IComponent) componentClass.newInstance();
            // A new handler on the main looper for each call, so the timeout runnable always runs
            // on the main thread.
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // The flag decides which side finishes first: the timeout reports only if
            // compareAndSet flips it from false. For example, with timeoutMs 3000 and no result by
            // then, the runnable reports "Component timeout: id, timeoutMs=3000".
            final AtomicBoolean completed = new AtomicBoolean(false);

            final Runnable timeoutRunnable = () -> {
                if (completed.compareAndSet(false, true)) {
                    callback.onError(ComponentError.createCustomInternalMsg(
                            ComponentError.LOAD_FAILED_INTERNAL_ERROR, 
                            "Component timeout: " + componentId + ", timeoutMs=" + timeoutMs));
                }
            };

            // 包装回调
            TimeoutGuardedCallback guardedCallback = new TimeoutGuardedCallback(completed,
                    timeoutHandler, timeoutRunnable, callback);

            // 设置超时定时器
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);

            // 执行组件
            SceneComponent sceneComponent = componentClass.getAnnotation(SceneComponent.class);
            boolean needsCallbackOnMainThread = true;
            if (sceneComponent != null) {
                SceneComponent.ThreadMode threadMode = sceneComponent.threadMode();
                needsCallbackOnMainThread = threadMode == SceneComponent.ThreadMode.MAIN;
            }

            // The component gets the guarded wrapper, which shares the flag, handler and runnable
            // with the timer above, instead of the raw callback.
            executor.execute(component, context, guardedCallback, needsCallbackOnMainThread, config);
        } catch (Exception e) {
            android.util.Log.e("AdFlowManager", "Failed to execute component: " + componentId, e);
            callback.onError(ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component exception: " + componentId));
        }
    }

    /**
     * 处理中间状态逻辑，并行执行APIs
     * @param componentEvent 组件事件
     * @param context 流程上下文
     */
    public final void handleIntermediateState(ComponentEvent componentEvent, FlowContext context) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AdFlowManager] Handling intermediate state: " + componentEvent.key);

            // Missing config ends handling quietly; a config value that is not a JSONObject throws
            // ClassCastException, which the outer catch logs.
            JSONObject adSceneObject = (JSONObject) componentEvent.params.get("config");
            if (adSceneObject == null) {
                return;
            }

            // 获取 IntermediateState 配置
            JSONArray intermediateStates = adSceneObject.optJSONArray("IntermediateState");
            if (intermediateStates == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [AdFlowManager] No intermediate state config found");
                return;
            }

            // 收集所有匹配当前 componentEvent.key 的 API
            ArrayList<ApiEntry> apiEntries = new ArrayList<>();

            // Collects entries only from items whose non-empty apikey equals the event key. For
            // example, an item {apikey:"k", apis:[{api:"@{a}"},{api:""}]} and event key "k" add
            // just "@{a}".
            for (int i = 0; i < intermediateStates.length(); i++) {
                JSONObject stateItem = intermediateStates.getJSONObject(i);
                String key = stateItem.optString("apikey");

                if (!TextUtils.isEmpty(key) && componentEvent.key.equals(key)) {
                    // An item with both "api" and "apis" uses only "api"; its name is added even
                    // when empty and is dropped later by the "@{" check.
                    if (stateItem.has("api")) {
                        String apiName = stateItem.optString("api");
                        // Intermediate APIs default to synchronous (async false), unlike
                        // onComplete arrays, which default to true.
                        boolean async = stateItem.optBoolean("async", false);
                        apiEntries.add(new ApiEntry(apiName, async));
                    } else if (stateItem.has("apis")) {
                        JSONArray apis = stateItem.optJSONArray("apis");
                        if (apis != null) {
                            for (int j = 0; j < apis.length(); j++) {
                                JSONObject apiItem = apis.getJSONObject(j);
                                String apiName = apiItem.optString("api");
                                boolean apiAsync = apiItem.optBoolean("async", false);
                                if (!TextUtils.isEmpty(apiName)) {
                                    apiEntries.add(new ApiEntry(apiName, apiAsync));
                                }
                            }
                        }
                    }
                }
            }

            // 并行执行所有 API
            for (ApiEntry entry : apiEntries) {
                // Only entries that start with "@{" run; others are skipped without a log line.
                if (entry.api.startsWith("@{")) {
                    // Any "@{this." call is handled locally as a callback name, not through
                    // ApiRegistry.
                    if (entry.api.contains("@{this.")) {
                        handleThisCall(entry.api, componentEvent);
                    } else {

                        // Each API is tried on its own, so a failing call is logged and the
                        // remaining entries still run.
                        try {
                            ApiCallConfig config = new ApiCallConfig(entry.api, entry.async, componentEvent);
                            ApiRegistry.INSTANCE.call(config, context, new ApiCallback(componentEvent));
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                                    "Failed to execute API", e);
                        }
                    }
                }
            }
            // The count covers all collected entries, including any skipped by the "@{" check.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [AdFlowManager] Executed " + apiEntries.size() + " APIs for key: " + componentEvent.key);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to handle intermediate state", e);
        }
    }

    /**
     * 处理 @{this.xxx(...)} 调用
     * 以 this. 之后、括号之前的名称作为回调名触发回调
     * 
     * @param thisCall 完整的调用字符串，如 "@{this.adComplete()}"
     * @param componentEvent 组件事件
     */
    public final void handleThisCall(String thisCall, ComponentEvent componentEvent) {

        // Trace for "@{this.adComplete()}": content is "this.adComplete()", splitting on "(" gives
        // "this.adComplete" and ")", and substring(5) removes "this.", leaving "adComplete".
        try {
            // 移除 "@{" 前缀和 "}" 后缀
            String content = thisCall.substring(2, thisCall.length() - 1);
            // 解析方法调用，如 this.adComplete()
            String[] parts = content.split("\\(");
            // A call without "(" or with a nested "(" does not give exactly two parts, and ends
            // with onComplete(key, false); "this.x(" also fails, because split drops the trailing
            // empty part.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid this call format: " + thisCall);
            }
            String methodCall = parts[0].substring(5);
            String parameter = parts[1].replace(")", "");
            // 触发同名回调
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Executing this call: " + thisCall + " -> triggerCallback(" + methodCall + ")");

            // triggerCallback ignores names it does not know, such as an unknown this-call,
            // without an error.
            postCallback(methodCall, null);

            if (componentEvent.callback != null) {
                // Success is reported as soon as the callback is posted, before it has run on the
                // main thread.
                componentEvent.callback.onComplete(componentEvent.key, true);
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to handle this call: " + thisCall, ex);
            // 通知执行失败
            if (componentEvent.callback != null) {
                componentEvent.callback.onComplete(componentEvent.key, false);
            }
        }
    }

    public final void handleCustomEvent(HashMap map){
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdFlowManager received event: custom_event, data: " + map);

        try {
            Object obj = map.get("custom_event");
            // Events whose name is not a String are ignored, as is every event while no dispatcher
            // is set.
            if (!(obj instanceof String)) {
                return;
            }
            Object params = map.get("custom_params");
            AdController manager = this.eventDispatcher;
            if (manager == null) {
                return;
            }
            String customEvent = (String) obj;

            try {
                // Both the hash test and equals must pass; only this one event name is handled,
                // and any other name does nothing.
                if (customEvent.hashCode() == -240283033
                        && customEvent.equals("custom_obtain_current_ad_sessions")) {
                    // The session ids are passed only when custom_params is an ApiResultCallback;
                    // otherwise the event is dropped.
                    if (params instanceof ApiResultCallback) {
                        ApiResultCallback callback = (ApiResultCallback) params;
                        callback.onResult(manager.getResponseIds());
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        AdErrorFormatter.format("    >> [AdController] onCustomEvent Exception: ", e));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "handleCustomEvent exception ", e);
        }
    }
    
    /**
     * 触发回调
     * 有错误信息时传递错误，否则传递 null
     * @param callbackType 回调类型 (adStart/adComplete/adError/adSkip/adClick/onShowError)
     * @param error 错误信息（null表示成功）
     */
    public final void dispatchCallback(String callbackType, ComponentError error) {
        // A null error fails the instanceof test and posts null, so this behaves like postCallback
        // with the same arguments.
        if (error instanceof ComponentError) {
            postCallback(callbackType, (ComponentError)error);
        } else {
            postCallback(callbackType, null);
        }
    }
    
    /**
     * 发送回调事件（内部方法）
     * @param callbackType 回调类型
     * @param error 错误信息
     */
    public final void postCallback(String callbackType, ComponentError error) {
        // Events are dropped, not queued, while no dispatcher is set; a dispatcher assigned later
        // never sees them.
        if (eventDispatcher == null) return;
        mainHandler.post(() -> triggerCallback(callbackType, error));
    }
    
    /**
     * 触发回调
     * @param callbackType 回调类型
     * @param error 错误信息
     */
    public final void triggerCallback(String callbackType, ComponentError error) {
        try {
            // 获取广告流程ID用于 telemetry 操作
            String adFlowId;
            // With no context, a random id is used, which matches no telemetry entry started
            // earlier.
            if (adFlowContext != null) {
                adFlowId = (String) adFlowContext.get("adFlowId");
            } else {
                adFlowId = UUID.randomUUID().toString();
            }
            
            switch (callbackType) {
                // Starts the "loadAdCallBack" timing that adError or adComplete finishes with
                // "false" or "success".
                case "adStart":
                    // 上报广告请求开始（duration 从此时开始计时）
                    this.telemetry.start("loadAdCallBack", adFlowId);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adStart" + Thread.currentThread().getName());
                    break;
                    
                case "adError":
                    // With no context, onLoadFailed receives a null context and the shutdown, flag
                    // and timer steps below are skipped.
                    if (adFlowContext == null) {
                        if (eventDispatcher != null) {
                            eventDispatcher.onLoadFailed(error, null);
                            break;
                        }
                    }

                    // 加载失败时关闭线程池
                    if (error != null && error.getErrorCode() != ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT) {
                        shutdownExecutor();
                    }

                    if (this.eventDispatcher != null) {
                        //如果已经回调了加载完成，忽略
                        Boolean  hasLoadCallback = (Boolean)adFlowContext.get("hasLoadFinishCallback");
                        if (hasLoadCallback != null && hasLoadCallback){
                            break;
                        }

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adError 但是hasMoreAds为false");
                        // 标记已经回调了加载完成
                        adFlowContext.put("hasLoadFinishCallback", Boolean.TRUE);
                        // 上报广告请求完成（失败）
                        if (this.telemetry != null) {
                            this.telemetry.finish("loadAdCallBack", adFlowId, "false");
                        }
                        if (timeoutTask != null) {
                            mainHandler.removeCallbacks(timeoutTask);
                            timeoutTask = null;
                        }
                        this.eventDispatcher.onLoadFailed(error,adFlowContext);
                    }
                    break;
            
                case "adComplete":
                    //如果已经回调了加载完成，忽略
                    Boolean  hasLoadCallback = (Boolean)adFlowContext.get("hasLoadFinishCallback");
                    if (hasLoadCallback != null && hasLoadCallback){
                        break;
                    }

                    // 上报广告请求完成（成功），统计 duration
                    this.telemetry.finish("loadAdCallBack", adFlowId,"success");
                    adFlowContext.put("hasLoadFinishCallback",true);
                    if (timeoutTask != null) {
                        mainHandler.removeCallbacks(timeoutTask);
                        timeoutTask = null;
                    }
                    this.eventDispatcher.onLoadSuccess(adFlowContext);
                    break;
                    
                case "adSkip":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adSkip");
                    // Skip and click have no once-only flag; each event is forwarded with the
                    // dispatcher's placementId.
                    AdCallbacks skipCallbacks = eventDispatcher.callbacks;
                    if (skipCallbacks != null) {
                        skipCallbacks.onAdSkip(eventDispatcher.placementId);
                    }
                    break;
                    
                case "adClick":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adClick");
                    AdCallbacks clickCallbacks = eventDispatcher.callbacks;
                    if (clickCallbacks != null) {
                        clickCallbacks.onAdClick(eventDispatcher.placementId);
                    }
                    break;

                case "onShowError":
                    //如果已经回调了，忽略
                    Boolean  hasShowCallback = (Boolean)adFlowContext.get("hasShowCallback");
                    if (hasShowCallback != null && hasShowCallback){
                        break;
                    }
                    // 标记已经回调了
                    adFlowContext.put("hasShowCallback", Boolean.TRUE);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onShowError");
                    this.eventDispatcher.onShowError(error,adFlowContext);
                    break;
                case "onAdShow":
                    //如果已经回调了，忽略
                    Boolean  hasShowed = (Boolean)adFlowContext.get("hasShowCallback");
                    if (hasShowed != null && hasShowed){
                        break;
                    }
                    // 标记已经回调了
                    adFlowContext.put("hasShowCallback", Boolean.TRUE);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onAdShow");
                    this.eventDispatcher.onAdShow(adFlowContext);
                    break;
                // End-card and close events are forwarded every time, with no flag.
                case "onEndCardShow":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onEndCardShow");
                    this.eventDispatcher.onEndCardShow(adFlowContext);
                    break;
                case "onAdClose":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onAdClose");
                    this.eventDispatcher.onAdClose(adFlowContext);
                    break;
                // Unknown names, for example from a scene's onSuccessCallback or a this-call, fall
                // through here with no effect.
                default:
                    // 自定义回调，可以在这里扩展
                    break;
            }
        } catch (Exception e) {
            // Failures are only logged; no other callback is sent in their place.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to trigger callback: " + callbackType, e);
        }
    }
    
    /**
     * 关闭线程池
     */
    public final void shutdownExecutor() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Shutting down component executor after load flow completion");
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error shutting down component executor", e);
        }
    }


    /**
     * 处理场景执行成功
     * @param currentScene 当前场景配置
     * @param sceneId 场景ID
     * @param scenes 所有场景配置
     */
    public final void onSceneSuccess(JSONObject currentScene, String sceneId, JSONObject scenes) {


        // Uses the same sceneId fallback as executeScene, so the telemetry finish matches the
        // start; adFlowContext must be non-null.
        String specificSceneId = currentScene.optString("sceneId", sceneId);
        String adFlowId = (String) adFlowContext.get("adFlowId");

        if (isTelemetryEnabled(currentScene)) {
            this.telemetry.finish(specificSceneId, adFlowId, "success");

        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "==================== [Scene: " + sceneId + "] END ====================");
        // 处理成功回调
        String successCallback = currentScene.optString("onSuccessCallback",null);

        String logSceneId = currentScene.optString("sceneId", "unknown");
        String logMessage = "handleSuccessCallbackIfNeeded: 场景[" + logSceneId + "] 结束，onSuccessCallback=" + successCallback;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, logMessage);

        if (!TextUtils.isEmpty(successCallback)) {
            // Posted before the next scene starts, so a name like "adComplete" reaches the main
            // thread ahead of that scene's events.
            postCallback(successCallback,null);
        }

        // 检查是否有下一个场景
        if (currentScene.has("nextScene")) {
            try {
                String nextSceneId = currentScene.getString("nextScene");
                // The next scene runs on this same thread; an unknown key throws JSONException,
                // which is turned into adError.
                executeScene(nextSceneId, scenes);
            } catch (JSONException e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to get next scene", e);
                postCallback("adError", ComponentError.createCustomInternalMsg(
                        ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to get next scene " + e.getMessage()));
            }
        }
    }


    /**
     * 按需上报自定义 metrics
     * @param adScene 场景配置
     * @param context 流程上下文
     * @param specificSceneId 具体场景ID（sceneId）
     * @param adFlowId 广告流程ID（adFlowId）
     * @param isSuccess 是否成功
     */
    public final void reportMetrics(JSONObject adScene,
                               FlowContext context,
                               String specificSceneId,
                               String adFlowId,
                               boolean isSuccess) {
        try {
            // Nothing is reported for scenes without telemetry.enabled true.
            if (!isTelemetryEnabled(adScene)) return;

            JSONArray metrics = null;
            if (adScene.has("telemetry") && adScene.getJSONObject("telemetry").has("metrics")) {
                metrics = adScene.getJSONObject("telemetry").getJSONArray("metrics");
            }

            // With no metrics or an empty list, only status ("success" or "error") is added before
            // the report.
            if (metrics == null || metrics.length() <= 0) {
                // 未配置 metrics 时只上报状态
                this.telemetry.addMetric(specificSceneId, adFlowId, "status", isSuccess ? "success" : "error");
                this.telemetry.report(specificSceneId, adFlowId);
                return;
            }

            // Worked example: metrics ["duration","status","price"], isSuccess false and context
            // price 1.2 add status "error" and price 1.2 and skip duration; names whose context
            // value is null are left out.
            for (int i = 0; i < metrics.length(); i++) {
                String metricName = metrics.getString(i);
                Object value = null;

                if ("duration".equals(metricName)) {
                    continue;
                }

                if ("status".equals(metricName)) {
                    value = isSuccess ? "success" : "error";
                }

                if (value == null) {
                    value = context.get(metricName);
                }

                if (value != null) {
                    this.telemetry.addMetric(specificSceneId, adFlowId, metricName, value);
                }
            }

            // One report per call, sent after all metrics have been added.
            this.telemetry.report(specificSceneId, adFlowId);
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to collect/report metrics", ex);
        }
    }

    /**
     * 判断 scene 配置中是否启用了遥测/上报
     */
    public static boolean isTelemetryEnabled(JSONObject adScene) {
        try {
            // Gives true only when "telemetry" is an object whose "enabled" reads as a boolean
            // true; getBoolean also accepts the strings "true" and "false", and any other shape or
            // a missing key gives false.
            if (!adScene.has("telemetry")) {
                return false;
            }
            return adScene.getJSONObject("telemetry")
                    .getBoolean("enabled");
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * 执行通过ID指定的场景
     * @param sceneId 场景ID
     */
    public final void executeSceneById(String sceneId) {
        // Top-level scenes match by key; sub-scenes match by their sceneId field, and the first
        // parent in key iteration order that holds a match is used.
        try {
            // 获取广告流程配置
            JSONObject adFlowConfig = this.flowConfig.getAdFlowConfig();
            if (adFlowConfig != null) {
                // 获取场景配置
                JSONObject scenes = adFlowConfig.getJSONObject("scenes");

                // 先在顶层查找场景
                if (scenes.has(sceneId)) {
                    executeScene(sceneId, scenes);
                    return;
                }

                // 如果在顶层中找不到，则在所有场景的subScenes中查找
                Iterator<String> keys = scenes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject parentScene = scenes.getJSONObject(key);
                    if (parentScene.has("subScenes")) {
                        JSONArray subScenes = parentScene.getJSONArray("subScenes");
                        for (int i = 0; i < subScenes.length(); i++) {
                            JSONObject subScene = subScenes.getJSONObject(i);
                            if (sceneId.equals(subScene.optString("sceneId"))) {
                                // 找到后执行子场景
                                this.adFlowContext.currentScene = subScene;
                                // A new completion manager for the parent scene lets the sub-scene
                                // chain run as if it had started from the parent.
                                executeSubScene(subScene, subScenes, new SubSceneCompletion(this, parentScene, scenes));
                                return;
                            }
                        }
                    }
                }

            } else {
                // A missing config becomes an adError through the catch; a sceneId found nowhere
                // returns with no callback at all.
                throw new Exception("Ad flow config not found");
            }
        } catch (Exception e) {
            Log.e("AdFlowManager", "Failed to execute scene by id", e);
            postCallback("adError", ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute scene by id " + e.getMessage()));
        }
    }

    /**
     * 处理 onComplete 回调
     * @param scene 场景配置
     * @param context 流程上下文
     */
    public static void handleOnComplete(JSONObject scene, FlowContext context) throws JSONException {
        // Static and independent of manager state; JSON errors, such as an array element that is
        // not an object or has no "api" string, propagate to the caller and stop the remaining
        // calls.
        if (scene.has("onComplete")) {
            Object onCompleteObj = scene.get("onComplete");
            
            // 检查类型：String 或 JSONArray
            if (onCompleteObj instanceof String) {
                // 情况1: onComplete 是一个字符串
                String onCompleteStr = (String) onCompleteObj;
                
                // 检查是否是 @{...} 格式的 API 调用
                if (onCompleteStr.startsWith("@{") && onCompleteStr.endsWith("}")) {
                    ApiRegistry apiRegistry = ApiRegistry.INSTANCE;
                    ApiCallConfig config = new ApiCallConfig(onCompleteStr, true);
                    apiRegistry.call(config, context, null);
                }
            } else if (onCompleteObj instanceof JSONArray) {
                // 情况2: onComplete 是一个数组，执行每个API
                JSONArray onCompleteArray = (JSONArray) onCompleteObj;
                for (int i = 0; i < onCompleteArray.length(); i++) {
                    JSONObject callDetail = onCompleteArray.getJSONObject(i);
                    String apiName = callDetail.getString("api");
                    
                    // 获取 async 标志，默认为 true（异步执行）
                    boolean isAsync = callDetail.optBoolean("async", true);
                    ApiCallConfig config = new ApiCallConfig(apiName, isAsync);
                    
                    // 如果有 parameters，解析并设置
                    if (callDetail.has("parameters")) {
                        // Parameters that are not a JSON object are ignored; only the top-level
                        // keys are copied, and values keep their JSON types, nested objects and
                        // JSONObject.NULL included.
                        JSONObject paramsObj = callDetail.optJSONObject("parameters");

                        if (paramsObj != null) {
                            HashMap<String, Object> parameters = new HashMap<>();
                            Iterator<String> keys = paramsObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Object value = paramsObj.get(key);
                                parameters.put(key, value);
                            }
                            config.parameters = parameters;
                        }
                    }

                    ApiRegistry apiRegistry = ApiRegistry.INSTANCE;
                    apiRegistry.call(config, context, null);
                }
            }
        }
    }
}
