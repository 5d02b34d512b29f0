/*
 * Runs an ad load-and-show flow described by a JSON config. startLoadFlow checks the config,
 * stores the ad model in the shared ComponentContext, runs the "loadAd" scene and arms an overall
 * load timeout. Each scene names a component, which is looked up in ComponentRegistry and run by
 * DefaultComponentExecutor. The completion callbacks (InitCompletionCallback,
 * SceneCompletionCallback, SubSceneCallback) call back into executeScene, executeSubScene,
 * runSubScenes and finishScene, which chain scenes through "nextScene" and sub-scenes through
 * "priority". Results reach the BaseAdController through postCallback, which hops to the main
 * thread, where triggerCallback uses flags kept in flowContext to suppress repeated show and load
 * outcomes.
 */
package com.vallania.sdk.flow;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.BaseAdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsResolver;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.DefaultComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdFlowManager {
    /**
     * Singleton holding the flow JSON. startLoadFlow and executeSceneById read it again on every
     * call.
     */
    public final AdFlowConfig adFlowConfig;
    /**
     * Runs every component of the flow. shutdownExecutor stops it after a load error that is not a
     * component timeout.
     */
    public final DefaultComponentExecutor componentExecutor;
    /**
     * Bound to the main looper, so listener callbacks and the overall load timeout both run on the
     * main thread.
     */
    public final Handler mainHandler;
    
    /**
     * State shared by all scenes. Its params field is overwritten with the current scene or
     * sub-scene JSON before each component runs. It also holds the once-only flags
     * hasShowCallback, hasShowErrorCallback, hasLoadFinishCallback and hasRewardCallback. It must
     * be assigned before startLoadFlow, which writes into it directly.
     */
    public ComponentContext flowContext;
    /**
     * Receives every flow result. postCallback drops callbacks while this is null.
     */
    public BaseAdController callbackListener;
    /**
     * Put into flowContext under "default_ad_model" at start. It is read back from there as an
     * AdFlowModel to choose the load timeout.
     */
    public Object adModel;
    
    public int flowState = 0;
    /**
     * Key of the top-level scene last started by executeScene. It is handed to each
     * SubSceneCallback.
     */
    public String currentSceneName;
    /**
     * Pending overall load timeout. It is removed and nulled when adComplete or adError is
     * reported first.
     */
    public LoadTimeoutTask loadTimeoutTask;

    public AdFlowManager() {
        // Looper.getMainLooper works from any thread, so the manager can be constructed off the
        // main thread and still deliver callbacks on it.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.adFlowConfig = AdFlowConfig.getInstance();
        this.componentExecutor = new DefaultComponentExecutor();
    }

    /**
     * The callback is always deferred through the main handler, even when the caller is already on
     * the main thread. It therefore runs after the current call returns. The listener is checked
     * here and read again when the posted task runs.
     */
    public final void postCallback(final String callbackName, final ComponentError error) {
        
        if (callbackListener == null) return;
        
        mainHandler.post(() -> triggerCallback(callbackName, error));
    }
    
    /**
     * The error is forwarded when it is a ComponentError. Otherwise null is forwarded, which
     * includes the case where the error is null. Both branches go through postCallback.
     */
    public final void postCallbackWithError(final String callbackName, final ComponentError error) {
        if (error instanceof ComponentError) {
            postCallback(callbackName, error);
        } else {
            postCallback(callbackName, null);
        }
    }
    
    /**
     * Runs on the main thread via postCallback and maps a callback name to a listener method.
     * Names that match no case do nothing. Any exception, including one from a case that reads a
     * missing flowContext, is logged here instead of being propagated.
     */
    public final void triggerCallback(final String callbackName, final ComponentError error) {
        
        try {
            switch (callbackName) {
                
                // adStart only logs the current thread name; no listener method is called for it.
                case "adStart":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adStart " + Thread.currentThread().getName());
                    callbackListener.getClass();
                    break;
                case "adClick":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adClick");
                    // A click is delivered to the listener through onFlowStarted.
                    callbackListener.onFlowStarted();
                    break;
                case "adSkip":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adSkip");
                    callbackListener.onAdSkipped();
                    break;
                case "adReward":
                    // The first adReward sets hasRewardCallback and calls onRewarded. Any later
                    // adReward on the same flowContext is ignored.
                    Boolean hasRewardCallback = (Boolean) flowContext.get("hasRewardCallback");
                    if (!(hasRewardCallback != null && hasRewardCallback)) {
                        flowContext.put("hasRewardCallback", true);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adReward");
                        callbackListener.onRewarded(flowContext);
                    }
                    break;
                case "onEndCardShow":
                    // The end card is reported only if the show did not end in onShowError. An
                    // absent flag counts as false, so onEndCardShow still reaches the listener
                    // when neither show outcome has been reported yet.
                    Object o = flowContext.get("hasShowErrorCallback");
                    boolean hasShowErrorCallback = o != null && (boolean) o;
                    if (!hasShowErrorCallback) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onEndCardShow");
                        callbackListener.onSceneCompleted(flowContext);
                    }
                    break;
                case "onAdShow":
                    
                    // onAdShow and onShowError share hasShowCallback, so whichever arrives first
                    // is the only show outcome reported. For example, an onShowError arriving
                    // after onAdShow is dropped.
                    Boolean hasShowCallback = (Boolean) flowContext.get("hasShowCallback");
                    if (hasShowCallback != null && hasShowCallback) {
                        return;
                    }
                    
                    flowContext.put("hasShowCallback", true);
                    // Clearing the error flag lets a later onEndCardShow reach the listener.
                    flowContext.put("hasShowErrorCallback", false);
                    
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onAdShow");
                    callbackListener.onSceneShown(flowContext);
                    break;
                case "onShowError":
                    
                    Boolean hasShowCallback3 = (Boolean) flowContext.get("hasShowCallback");
                    if (hasShowCallback3 != null && hasShowCallback3) {
                        return;
                    }
                    
                    flowContext.put("hasShowCallback", true);
                    // Marking the show as failed makes later onEndCardShow callbacks be ignored.
                    flowContext.put("hasShowErrorCallback", true);
                    
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onShowError");
                    callbackListener.onSceneError(flowContext, error);
                    break;
                case "onVideoComplete":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onVideoComplete");
                    callbackListener.onVideoCompleted();
                    break;
                
                case "onAdClose":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onAdClose");
                    callbackListener.onSceneClosed(flowContext);
                    break;
                case "onLeaveApp":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: onLeaveApp");
                    callbackListener.onLeaveApp(flowContext);
                    break;
                case "adComplete":
                    
                    // adComplete and adError share hasLoadFinishCallback. The first of them to
                    // arrive is the load outcome; the other is dropped.
                    Boolean hasLoadFinishCallback = (Boolean) flowContext.get("hasLoadFinishCallback");
                    if (!(hasLoadFinishCallback != null && hasLoadFinishCallback)) {
                        flowContext.put("hasLoadFinishCallback", true);
                    } else {
                        return;
                    }
                    
                    // Cancelling the overall timeout keeps LoadTimeoutTask from firing after a
                    // successful load.
                    if (loadTimeoutTask != null) {
                        mainHandler.removeCallbacks(loadTimeoutTask);
                        loadTimeoutTask = null;
                    }
                    callbackListener.onLoadSuccess(flowContext);
                    break;
                case "adError":
                    
                    // Without a context there are no flags to check, so the failure goes straight
                    // to the listener. This path is not limited to one report.
                    if (flowContext == null && callbackListener != null) {
                        callbackListener.onLoadFailed(null, error);
                        break;
                    }
                    // The executor is stopped for every non-null error except
                    // LOAD_FAILED_COMPONENT_TIME_OUT. A null error or a component timeout leaves
                    // it running.
                    if (error != null && error.getErrorCode() != ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT) {
                        
                        shutdownExecutor();
                    }
                    
                    if (callbackListener != null) {
                        // As with adComplete, only the first load outcome is reported. The timeout
                        // task is removed before onLoadFailed is called.
                        hasLoadFinishCallback = (Boolean) flowContext.get("hasLoadFinishCallback");
                        if (hasLoadFinishCallback != null && hasLoadFinishCallback) {
                            return;
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "触发回调: adError 但是hasMoreAds为false");
                        flowContext.put("hasLoadFinishCallback", true);
                        if (loadTimeoutTask != null) {
                            mainHandler.removeCallbacks(loadTimeoutTask);
                            loadTimeoutTask = null;
                        }
                        callbackListener.onLoadFailed(flowContext, error);
                        
                    }
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to trigger callback: " + callbackName, e);
        }
    }
    
    /**
     * Both a null config and a flowId other than "reward_video_flow" end in an adError before
     * anything runs. A missing "scenes" object or "loadAd" key throws JSONException, which the
     * outer catch turns into an adError as well. adStart is posted before the first scene starts.
     */
    public final void startLoadFlow() {
        try {
            final JSONObject config = adFlowConfig.getAdFlowConfig();
            if (config == null) {
                postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flow config is null"));
                return;
            }
            
            String flowId = config.optString("flowId");
            if (!"reward_video_flow".equals(flowId)) {
                postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flowId is error"));
                return;
            }
            
            final JSONObject scenes = config.getJSONObject("scenes");
            flowContext.put("default_ad_model", adModel);
            
            postCallback("adStart", null);
            executeScene("loadAd", scenes);
            
            // The default overall timeout is 50000 ms. It is replaced by the unit's
            // loadTimeoutSeconds when that is positive; for example, 15 gives 15000 ms.
            long timeOut = 50000L;
            //请求timeout时间
            if (flowContext != null) {
                try {
                    // If the stored model is not an AdFlowModel, the cast throws. The catch below
                    // logs it and keeps the default timeout.
                    AdFlowModel adModel = (AdFlowModel) flowContext.get("default_ad_model");
                    if (adModel != null) {
                        String adUnitId = adModel.getAdUnitId();
                        int adNetworkType = adModel.adTypeCode;
                        AdType adType = AdType.fromValue(adNetworkType);
                        int loadTimeoutSeconds =
                                AdSettingsResolver.INSTANCE.getUnitSetting(adType, adUnitId).loadTimeoutSeconds;
                        if (loadTimeoutSeconds > 0) {
                            // Multiplying by 1000L does the arithmetic in long, so a large seconds
                            // value cannot overflow int.
                            timeOut = loadTimeoutSeconds * 1000L;
                        }
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "obtainLoadAdTimeOut, e = " + e);
                }
            }
            
            //总体加载超时定时器
            if (mainHandler != null) {
                // Clears a task left over from an earlier start, so only one overall timeout is
                // pending.
                mainHandler.removeCallbacks(loadTimeoutTask);
            }
            assert mainHandler != null;
            // The task gets this manager. triggerCallback removes it when adComplete or adError
            // arrives first.
            loadTimeoutTask = new LoadTimeoutTask(this);
            mainHandler.postDelayed(loadTimeoutTask, timeOut);
            
        } catch (Exception e) {
            // Any exception from reading the config or starting the first scene is reported as an
            // internal load error that carries its message.
            postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute flow config  " + e.getMessage()));
        }
    }

    /**
     * Top-level scenes are matched by their key in "scenes". If no key matches, each scene's
     * "subScenes" array is searched for an entry whose "sceneId" field matches. Only the first
     * matching sub-scene runs, with its parent scene used for completion. When nothing matches,
     * nothing runs and no callback is posted.
     */
    public final void executeSceneById(String sceneId) {
        try {
            JSONObject config = adFlowConfig.getAdFlowConfig();
            if (config == null) {
                throw new Exception("Ad flow config not found");
            }

            JSONObject scenes = config.getJSONObject("scenes");
            if (scenes.has(sceneId)) {
                executeScene(sceneId, scenes);
            } else {
                Iterator<String> keys = scenes.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject scene = scenes.getJSONObject(key);
                    if (scene.has("subScenes")) {
                        JSONArray subScenes = scene.getJSONArray("subScenes");
                        
                        for(int i=0; i<subScenes.length(); i++) {
                            JSONObject subScene = subScenes.getJSONObject(i);
                            if (sceneId.equals(subScene.optString("sceneId"))) {
                                
                                // params is set here and set again inside executeSubScene before
                                // the component runs.
                                flowContext.params = subScene;
                                
                                executeSubScene(subScene, subScenes, new SceneCompletionCallback(this, scene, scenes));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute scene by id " + e.getMessage()));
        }
    }

    /**
     * sceneId is the key into scenes, but the component is chosen by the scene's own "sceneId"
     * field. For example, key "loadAd" holding {"sceneId":"X"} runs component X. A missing key or
     * field throws JSONException to the caller.
     */
    public final void executeScene(final String sceneId, final JSONObject scenes) throws JSONException {
        
        this.currentSceneName = sceneId;
        final JSONObject scene = scenes.getJSONObject(sceneId);
        
        // Components read their configuration from the shared context, so params must point at
        // this scene before execute is called.
        flowContext.params = scene;
        
        final String componentId = scene.getString("sceneId");
        
        // The callback receives the scene, its key and all scenes so it can continue into
        // sub-scenes or finishScene once the component completes.
        final InitCompletionCallback callback = new InitCompletionCallback(this, scene, sceneId, scenes);
        
        final ComponentContext currentContext = this.flowContext; 
        
        final Class<? extends IComponent> componentClass = ComponentRegistry.getInstance().getComponent(componentId);
        
        if (componentClass != null) {
            try {
                // The component class needs an accessible no-arg constructor. Failures here or in
                // execute are caught as Throwable and reported as adError.
                final IComponent component = componentClass.newInstance();
                final SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                
                // A component without the SceneComponent annotation, or with ThreadMode.MAIN, is
                // treated as high priority. All other components are passed false.
                boolean isHighPriority = annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN;
                
                componentExecutor.execute(component, currentContext, callback, isHighPriority, scene);
                
            } catch (Throwable t) {
                postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute component: " + componentId + " " + t.getMessage()));
            }
        } else {
            postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found for ID: " + componentId));
        }
    }
    
    /**
     * Without a "timeout" key, the component runs directly. An unknown ID or a construction
     * failure is sent to the SubSceneCallback's onError, so the sub-scene chain handles it like a
     * component failure. With "timeout", the component runs under executeComponentWithTimeout.
     * Throwables reaching the outer catch are only logged, and no callback is made.
     */
    public final void executeSubScene(final JSONObject subScene, final JSONArray allSubScenes, final SceneCompletionCallback sceneCompletionCallback) {
        try {
            final String componentId = subScene.getString("sceneId");
            // sceneName falls back to the component ID. It is used in logs and passed to
            // SubSceneCallback.
            final String sceneName = subScene.optString("sceneName", componentId);
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + sceneName + "] START ----");
            
            flowContext.params = subScene;
            
            // opt returns null only when the key is absent. An explicit JSON null is
            // JSONObject.NULL, which is not Java null, so it takes the timeout path.
            final Object timeoutObject = subScene.opt("timeout");
            if (timeoutObject == null) {
                
                final Class<? extends IComponent> componentClass = ComponentRegistry.getInstance().getComponent(componentId);
                if (componentClass != null) {
                    try {
                        IComponent component = componentClass.newInstance();
                        final SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                        
                        boolean isHighPriority = annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN;
                        
                        componentExecutor.execute(component, flowContext, new SubSceneCallback(this, subScene, allSubScenes, sceneCompletionCallback, flowContext, currentSceneName, componentId, sceneName), isHighPriority, subScene);
                    } catch (Exception e) {
                        new SubSceneCallback(this, subScene, allSubScenes, sceneCompletionCallback, flowContext, currentSceneName, componentId, sceneName).onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"Failed to create component"));
                    }
                } else {
                    new SubSceneCallback(this, subScene, allSubScenes, sceneCompletionCallback, flowContext, currentSceneName, componentId, sceneName).onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"Component not found: " + componentId));
                }
                
                return;
            }
            
            // The raw value goes through DownloadChecker.resolve with the context, and only a
            // Number result is used. A result of 3000.7, for example, becomes 3000 through
            // intValue; anything else keeps the 50000 ms default.
            int timeoutMs = 50000;
            final Object timeoutObj = DownloadChecker.resolve(timeoutObject, flowContext);
            if (timeoutObj instanceof Number) {
                timeoutMs = ((Number) timeoutObj).intValue();
            }
            
            executeComponentWithTimeout(componentId, flowContext, new SubSceneCallback(this, subScene, allSubScenes, sceneCompletionCallback, flowContext, currentSceneName, componentId, sceneName), timeoutMs, subScene);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowManager]  executeSubScene Failed: " + t);
        }
    }
    
    /**
     * The chain starts at the first sub-scene whose "priority" is 1, where a missing priority
     * counts as 0. For example, priorities [0,1,1] start at index 1. The other entries are
     * reachable only through SubSceneCallback, which receives the whole array.
     */
    public final void runSubScenes(final JSONArray subScenes, final JSONObject scene, final JSONObject scenes) throws JSONException {
        JSONObject firstSubScene = null;
        for(int i=0; i<subScenes.length(); i++) {
            JSONObject subScene = subScenes.getJSONObject(i);
            int priority = subScene.optInt("priority", 0);
            if (priority == 1) {
                firstSubScene = subScene;
                break;
            }
        }
        
        // When no entry has priority 1, a show error is posted and the scene is completed at once
        // below, so the flow still moves on.
        if (firstSubScene == null) {
            postCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,"firstSubScene is null"));
        }
        
        final SceneCompletionCallback callback = new SceneCompletionCallback(
                this, scene, scenes);
        
        if (firstSubScene != null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Starting sub-scenes execution");
            executeSubScene(firstSubScene, subScenes, callback);
        } else {
            callback.onComplete(); 
        }
    }
    
    /**
     * The scene's "onSuccessCallback" name, when it is non-empty, goes through the same
     * triggerCallback mapping; "adComplete", for example, reports load success. A scene without
     * "nextScene" ends the chain.
     */
    public final void finishScene(final JSONObject scene, final String sceneName, final JSONObject scenes) {
        
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "==================== [Scene: " + sceneName + "] END ====================");
        
        // With a null fallback, an absent key yields null, which TextUtils.isEmpty treats as
        // empty.
        String onSuccessCallback = scene.optString("onSuccessCallback", null);
        String sceneId = scene.optString("sceneId", "unknown");
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleSuccessCallbackIfNeeded: 场景[" + sceneId + "]" + " 结束，onSuccessCallback=" + onSuccessCallback);
        
        if (!TextUtils.isEmpty(onSuccessCallback)) {
            postCallback(onSuccessCallback, null);
        }
        if (scene.has("nextScene")) {
            try {
                String nextScene = scene.getString("nextScene");
                // A JSONException from reading or starting the next scene is reported as an
                // internal load error.
                executeScene(nextScene, scenes);
            } catch (JSONException e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to get next scene", e);
                final String errMsg = "Failed to get next scene " + e.getMessage();
                postCallback("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, errMsg));
            }
        }
    }

    /**
     * hasCompleted is shared by timeoutRunnable and TimeoutGuardedCallback. The runnable delivers
     * its error only if compareAndSet flips the flag from false. The timer is armed before
     * execute, so a component that never answers is still cut off.
     */
    public final void executeComponentWithTimeout(final String componentId, final ComponentContext context, final SubSceneCallback callback, final int timeoutMs, final JSONObject scene) {
        
        final Class<? extends IComponent> componentClass = ComponentRegistry.getInstance().getComponent(componentId);
        if (componentClass != null) {
            try {
                final IComponent component = componentClass.newInstance();
                // The runnable runs on the main thread after timeoutMs. A zero or negative value
                // makes it run as soon as the main thread is free.
                final Handler timeoutHandler = new Handler(Looper.getMainLooper());
                final AtomicBoolean hasCompleted = new AtomicBoolean(false);
                final Runnable timeoutRunnable = () -> {
                    if (hasCompleted.compareAndSet(false, true)) {
                        // The timeout is reported with LOAD_FAILED_INTERNAL_ERROR, not
                        // LOAD_FAILED_COMPONENT_TIME_OUT, so triggerCallback's timeout exemption
                        // does not apply to it.
                        callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR,"Component timeout: " + componentId + ", timeoutMs=" + timeoutMs));
                    }
                };
                
                // forwards the result only if the timeout has not fired first
                final TimeoutGuardedCallback wrappedCallback = new TimeoutGuardedCallback(hasCompleted, timeoutHandler, timeoutRunnable, callback);
                
                timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
                
                final SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                boolean isHighPriority = annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN;
                
                componentExecutor.execute(component, context, wrappedCallback, isHighPriority, scene);
            } catch (Throwable t) {
                
                // Construction or execution failures go straight to the sub-scene callback's
                // onError.
                callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component exception: " + componentId));
            }
        } else {
            
            callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found: " + componentId));
        }
    }
    
    /**
     * The scene JSON comes from state.extras under "config". Its "IntermediateState" entries are
     * used only when their "apikey" equals state.type. An entry with both keys uses "api" and
     * ignores "apis". The collected calls then run in list order. Note that the flowContext
     * parameter shadows the field of the same name.
     */
    public final void handleIntermediateState(final ComponentIntermediateState state, final ComponentContext flowContext) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowManager] Handling intermediate state: " + state.type);
            
            // A config value that is not a JSONObject throws ClassCastException, which the outer
            // catch logs.
            final JSONObject sceneConfig = (JSONObject) state.extras.get("config");
            if (sceneConfig == null) return;
            
            final JSONArray intermediateState = sceneConfig.optJSONArray("IntermediateState");
            
            if (intermediateState == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowManager] No intermediate state config found");
                return;
            }
            
            final List<ApiEntry> apisToExecute = new ArrayList<>();
            
            for (int i = 0; i < intermediateState.length(); i++) {
                JSONObject apiItem = intermediateState.getJSONObject(i);
                
                String apikey = apiItem.optString("apikey");
                if (TextUtils.isEmpty(apikey) || !state.type.equals(apikey)) continue;
                
                if (apiItem.has("api")) {
                    
                    final String apiString = apiItem.optString("api");
                    final boolean isAsync = apiItem.optBoolean("async", false);
                    // Unlike the "apis" branch, an empty "api" string is still collected. It is
                    // skipped later because it does not start with "@{", yet it is counted in the
                    // final log.
                    apisToExecute.add(new ApiEntry(apiString, isAsync));
                } else if (apiItem.has("apis")) {
                    
                    final JSONArray apisArray = apiItem.optJSONArray("apis");
                    if (apisArray != null) {
                        for (int j = 0; j < apisArray.length(); j++) {
                            JSONObject apiObj = apisArray.getJSONObject(j);
                            String apiString = apiObj.optString("api");
                            boolean isAsync = apiObj.optBoolean("async", false);
                            if (!TextUtils.isEmpty(apiString)) {
                                apisToExecute.add(new ApiEntry(apiString, isAsync));
                            }
                        }
                    }
                }
            }
            
            for (ApiEntry entry : apisToExecute) {
                // Only calls written as "@{...}" run. "@{this.name(...)}" becomes a listener
                // callback; any other "@{...}" call goes to ApiRegistry, with results forwarded
                // against this state.
                if (entry.api.startsWith("@{")) {
                    if (entry.api.contains("@{this.")) {
                        
                        invokeThisCall(entry.api, state);
                    } else {
                        
                        try {
                            final ApiCallConfig config = new ApiCallConfig(entry.api, entry.isAsync, state);
                            
                            ApiRegistry.INSTANCE.execute(config, flowContext, new ApiResultForwarder(state));
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute API", e);
                        }
                    }
                }
            }
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [AdFlowManager] Executed " + apisToExecute.size() + " APIs for key: " + state.type);
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle intermediate state", e);
        }
    }
    
    /**
     * For example, "@{this.adReward()}" becomes "this.adReward()" once two leading characters and
     * the last one are cut. Splitting on "(" gives "this.adReward" and ")", and dropping five
     * characters leaves "adReward". "@{this.adReward}" has no "(", so it fails and reports false.
     */
    public final void invokeThisCall(final String thisCall, final ComponentIntermediateState state) {
        
        try {
            // "@{this.name(args)}" -> "this.name(args)"
            String content = thisCall.substring(2, thisCall.length() - 1); 
            String[] parts = content.split("\\("); 
            // Arguments that contain another "(" produce more than two parts and are rejected.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid this call format: " + thisCall);
            }
            
            // drop the "this." prefix
            String methodName = parts[0].substring(5); 
            
            String paramsPart = parts[1].replace(")", "");
            
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Executing this call: " + thisCall + " -> triggerCallback(" + methodName + ")");
            
            postCallback(methodName, null);
            
            // true here only means the callback was posted; it runs later on the main thread.
            if (state.progress != null) {
                state.progress.onResult(state.type, true);
            }
            
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle this call: " + thisCall, e);
            
            if (state.progress != null) {
                state.progress.onResult(state.type, false);
            }
        }
    }
    
    /**
     * Unlike the flow callbacks, this calls the listener directly on the caller's thread.
     * "custom_event" must be a String, or the event is ignored, and "custom_params" is passed as
     * it is, including null.
     */
    public final void handleCustomEvent(final HashMap data) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdFlowManager received event: custom_event, data: " + data);
        
        try {
            Object eventName = data.get("custom_event");
            if (eventName instanceof String) {
                Object eventData = data.get("custom_params");
                if (callbackListener != null) {
                    callbackListener.onSceneEvent((String) eventName, eventData);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "handleCustomEvent exception ", e);
        }
    }
    
    /**
     * A string "onComplete" runs one asynchronous API call, and only if it is wrapped in "@{...}";
     * other strings are ignored. An array runs each element in order with no result callback. A
     * missing "api" throws JSONException to the caller and skips the remaining calls.
     */
    public static void runOnComplete(final JSONObject scene, final ComponentContext context) throws JSONException {
        if (!scene.has("onComplete")) {
            return;
        }
        
        final Object onCompleteObj = scene.get("onComplete"); 
        if (onCompleteObj instanceof String) {
            final String onCompleteStr = (String) onCompleteObj;
            if (onCompleteStr.startsWith("@{") && onCompleteStr.endsWith("}")) {
                
                ApiRegistry.INSTANCE.execute(new ApiCallConfig(onCompleteStr, true), context, null);
            }
            return;
        }
        
        if (onCompleteObj instanceof JSONArray) {
            final JSONArray onComplete = (JSONArray) onCompleteObj;
            for(int i=0; i<onComplete.length(); i++) {
                final JSONObject call = onComplete.getJSONObject(i);
                final String api = call.getString("api"); 
                // "async" defaults to true here, whereas handleIntermediateState defaults it to
                // false.
                final boolean async = call.optBoolean("async", true);
                
                final ApiCallConfig config = new ApiCallConfig(api, async);
                
                final JSONObject parameters = call.optJSONObject("parameters");
                if (parameters != null) {
                    final HashMap<String, Object> extras = new HashMap<>();
                    
                    Iterator<String> keys = null;
                    try {
                        keys = parameters.keys();
                    } catch (Exception e) {
                        // parameters are left empty
                    }
                    
                    // Each step is guarded separately. A failing hasNext stops copying but keeps
                    // the keys already copied, and a failing read skips only that key.
                    while(keys != null) {
                        final boolean hasNext;
                        try {
                            hasNext = keys.hasNext();
                        } catch (Exception e) {
                            break;
                        }
                        
                        if (!hasNext) {
                            break;
                        }
                        
                        try {
                            final String key = keys.next(); 
                            // A JSON null value is stored as JSONObject.NULL rather than Java
                            // null.
                            final Object value = parameters.get(key); 
                            extras.put(key, value);
                        } catch (Exception e) {
                            // skip parameters that cannot be read
                        }
                    }
                    config.extras = extras;
                }
                ApiRegistry.INSTANCE.execute(config, context, null);
            }
        }
    }
    
    /**
     * Called from the adError case for errors other than a component timeout. A failure while
     * shutting down is logged and never reaches the caller.
     */
    public final void shutdownExecutor() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Shutting down component executor after load flow completion");
            DefaultComponentExecutor exec = componentExecutor; 
            if (exec != null) {
                exec.shutdown();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Error shutting down component executor", e);
        }
    }
}
