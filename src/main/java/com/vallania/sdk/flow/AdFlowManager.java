/*
 * Runs a JSON-configured rewarded-video ad flow: scenes come from AdFlowConfig, and each scene's
 * "sceneId" selects a component class from ComponentRegistry, which DefaultComponentExecutor runs
 * on the main or a background thread according to its SceneComponent annotation. Completion
 * callbacks lead back into handleSceneComplete and the sub-scene methods, which chain to
 * "nextScene" or to the next sub-scene. Every flow event goes through postCallback onto the main
 * looper and into triggerCallback, which uses flags stored in the shared flowContext to send each
 * once-only event at most once to the BaseAdController. startFlow arms a load timeout that
 * adComplete or adError cancels. Intermediate-state and onComplete hooks turn configured "@{...}"
 * strings into ApiRegistry calls.
 */
package com.vallania.sdk.flow;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;
import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.BaseAdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.util.DownloadChecker;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.components.SceneComponent;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.DefaultComponentExecutor;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdFlowManager implements ComponentExtras {
    /**
     * Bound to the main looper, so triggerCallback and the load timeout always run on the main
     * thread.
     */
    public final Handler mainHandler;
    /**
     * Shared by every scene and component; holds "default_ad_model", the current scene JSON in
     * jsonData (overwritten by each scene start), and the once-only flags that triggerCallback
     * reads and sets.
     */
    public ComponentContext flowContext;
    public final AdFlowConfig flowConfig;
    /**
     * Key of the last top-level scene started by executeScene; executeSubScene passes it to each
     * sub-scene callback as the parent scene.
     */
    public String currentSceneName;
    /**
     * startFlow stores this in the context, and it is read back there as an AdModel to find the
     * load timeout.
     */
    public Object adModel;
    /**
     * Receives the forwarded events; while it is null, postCallback queues nothing at all.
     */
    public BaseAdController flowCallback;
    public final DefaultComponentExecutor componentExecutor;
    /**
     * The pending load-timeout task; adComplete and the first load-phase adError remove it and
     * clear this field.
     */
    public AdErrorRunnable timeoutTask;
    public int flowState;

    /**
     * flowContext, flowCallback and adModel stay null here and must be assigned before startFlow,
     * whose first write goes into flowContext.
     */
    public AdFlowManager() {
        DefaultComponentExecutor executor = new DefaultComponentExecutor();
        flowState = 0;
        mainHandler = new Handler(Looper.getMainLooper());
        flowConfig = AdFlowConfig.getInstance();
        componentExecutor = executor;
    }

    /**
     * Ends a top-level scene. A non-empty onSuccessCallback name is posted as a flow event with no
     * error, then "nextScene", if present, is started from the same scenes object. A nextScene key
     * missing from scenes makes executeScene throw JSONException, which is turned into adError
     * here. A scene with neither key ends the chain.
     */
    public final void handleSceneComplete(JSONObject sceneJson, String sceneName, JSONObject scenes) {
        VallaniaLog.log(CUSTOM, "==================== [Scene: " + sceneName + "] END ====================");
        String successCallback = sceneJson.optString("onSuccessCallback", null);
        String sceneId = sceneJson.optString("sceneId", "unknown");
        VallaniaLog.log(CUSTOM, "handleSuccessCallbackIfNeeded: 场景[" + sceneId + "] 结束，onSuccessCallback=" + successCallback);
        if (!TextUtils.isEmpty(successCallback)) {
            postCallback(successCallback, null);
        }
        if (sceneJson.has("nextScene")) {
            try {
                executeScene(sceneJson.getString("nextScene"), scenes);
            } catch (JSONException e) {
                VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Failed to get next scene", e);
                postCallback("adError",
                        ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to get next scene " + e.getMessage()));
            }
        }
    }

    /**
     * A non-object entry in the array throws JSONException to the caller before anything is
     * started.
     */
    public final void executeSubScenes(JSONArray subScenes, JSONObject sceneJson, JSONObject scenes) throws JSONException {
        // The sub-scene with priority 1 starts the chain
        JSONObject firstSubScene = null;
        // Only a priority of exactly 1 matches, and a missing priority counts as 0. With
        // priorities [2, 1, 1], the entry at index 1 is picked and the scan stops there.
        for (int i = 0; i < subScenes.length(); i++) {
            JSONObject subScene = subScenes.getJSONObject(i);
            if (subScene.optInt("priority", 0) == 1) {
                firstSubScene = subScene;
                break;
            }
        }
        // An empty array, or one without priority 1, posts onShowError and then completes the
        // parent scene at once through its callback, so the parent's completion handling still
        // runs.
        if (firstSubScene == null) {
            postCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "firstSubScene is null"));
        }
        SceneCompletionCallback subCallback = new SceneCompletionCallback(this, sceneJson, scenes);
        if (firstSubScene != null) {
            VallaniaLog.log(CUSTOM, "Starting sub-scenes execution");
            executeSubScene(firstSubScene, subScenes, subCallback);
            return;
        }
        subCallback.onComplete();
    }

    public final void startFlow() {
        try {
            JSONObject flowConfigJson = flowConfig.getAdFlowConfig();
            if (flowConfigJson == null) {
                postCallback("adError",
                        ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flow config is null"));
                return;
            }

            // The id must be exactly "reward_video_flow"; a missing or different id stops the flow
            // before the scenes are read.
            String flowId = flowConfigJson.optString("flowId");
            if (!"reward_video_flow".equals(flowId)) {
                postCallback("adError",
                        ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "flowId is error"));
                return;
            }

            // A missing "scenes" object throws, and the put below throws if flowContext is still
            // null; both cases end in the outer catch as adError.
            JSONObject scenes = flowConfigJson.getJSONObject("scenes");
            flowContext.put("default_ad_model", adModel);
            // The event is queued, not delivered, so when this runs on the main thread the
            // listener sees adStart only after startFlow returns.
            postCallback("adStart", null);

            // "loadAd" is the fixed entry key. executeScene only hands the component to the
            // executor, so the timer below is armed after the first component has started.
            executeScene("loadAd", scenes);

            // The default is 50 s. The ad unit's loadTimeout is in seconds, so 30 becomes 30000
            // ms, and zero or a negative value keeps the default. Any failure here, such as a
            // model that is not an AdModel, is logged and the default is kept.
            long timeoutMs = 50000L;
            if (flowContext != null) {
                try {
                    AdModel adModel = (AdModel) flowContext.get("default_ad_model");
                    if (adModel != null) {
                        String adid = adModel.getAdId();
                        int adType = adModel.adType;
                        int timeoutSec = AdSettings.INSTANCE.getAdUnitSetting(AdType.fromValue(adType), adid).loadTimeout;
                        if (timeoutSec > 0) {
                            timeoutMs = timeoutSec * 1000L;
                        }
                    }
                } catch (Exception e) {
                    VallaniaLog.log(CUSTOM, "obtainLoadAdTimeOut, e = " + e);
                }
            }
            if (mainHandler != null) {
                // Clearing any earlier task first means repeated startFlow calls leave only one
                // timeout armed.
                mainHandler.removeCallbacks(timeoutTask);
            }
            timeoutTask = new AdErrorRunnable(this);
            assert mainHandler != null;
            mainHandler.postDelayed(timeoutTask, timeoutMs);

        } catch (Exception e) {
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute flow config  " + e.getMessage()));
        }
    }

    /**
     * Queues the event on the main looper instead of running it inline, so events from background
     * components are delivered in posting order on one thread. With no flowCallback, the event is
     * dropped before the handler is touched.
     */
    public final void postCallback(String name, ComponentError error) {
        if (flowCallback == null) {
            return;
        }
        mainHandler.post(() -> triggerCallback(name, error));
    }

    /**
     * A top-level scene with this id wins over a sub-scene of the same id. Otherwise the first
     * matching sub-scene found is started directly, bypassing priority order, with its parent
     * scene's callback. An id found nowhere posts adError 20106.
     */
    public final void executeSceneById(String sceneId) {
        try {
            // A missing config is raised as an exception so that it leaves through the same
            // adError path as an unknown id.
            JSONObject flowConfig = this.flowConfig.getAdFlowConfig();
            if (flowConfig == null) {
                throw new Exception("Ad flow config not found");
            }

            JSONObject scenes = flowConfig.getJSONObject("scenes");
            if (scenes.has(sceneId)) {
                executeScene(sceneId, scenes);
            } else {
                // When several parents hold the same sub-scene id, the winner depends on the
                // iteration order of scenes.keys().
                Iterator<String> keys = scenes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject scene = scenes.getJSONObject(key);
                    if (scene.has("subScenes")) {
                        JSONArray subScenes = scene.getJSONArray("subScenes");
                        for (int i = 0; i < subScenes.length(); i++) {
                            JSONObject subScene = subScenes.getJSONObject(i);
                            if (sceneId.equals(subScene.optString("sceneId"))) {
                                // currentSceneName is not updated on this path, so the parent name
                                // that executeSubScene passes on is whichever top-level scene
                                // executeScene last started.
                                flowContext.jsonData = subScene;
                                SceneCompletionCallback subCallback = new SceneCompletionCallback(this, scene, scenes);
                                executeSubScene(subScene, subScenes, subCallback);
                                return;
                            }
                        }
                    }
                }
                throw new Exception("Scene not found: " + sceneId);
            }
        } catch (Exception e) {
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute scene by id " + e.getMessage()));
        }
    }

    public final void executeScene(String sceneId, JSONObject scenes) throws JSONException {
        currentSceneName = sceneId;
        // A key that is absent throws JSONException to the caller; handleSceneComplete and
        // executeSceneById turn this into adError, and startFlow does the same through its outer
        // catch.
        JSONObject sceneJson = scenes.getJSONObject(sceneId);
        flowContext.jsonData = sceneJson;
        // The registry lookup uses the scene's own "sceneId" field, not the key it was found
        // under, so the key "loadAd" can name a scene whose sceneId is something else.
        String componentId = sceneJson.getString("sceneId");
        // Receives both the key and the full scenes object, so the scene's completion can look up
        // what comes next.
        InitCompletionCallback callback = new InitCompletionCallback(this, sceneJson, sceneId, scenes);
        ComponentContext context = flowContext;

        Class<? extends IComponent> componentClass = ComponentRegistry.getInstance().getComponentClass(componentId);
        if (componentClass != null) {
            try {
                IComponent component = componentClass.newInstance();
                SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                // An unannotated component runs on the main thread; only an explicit non-MAIN
                // thread mode goes to the background executor.
                boolean useMainThread = annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN;

                if (useMainThread) {
                    componentExecutor.executeOnMainThread(component, context, callback, sceneJson);
                } else {
                    componentExecutor.executeOnBackgroundThread(component, context, callback, sceneJson);
                }
            } catch (Throwable e) {
                postCallback("adError",
                        ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute component: " + componentId + " " + e.getMessage()));
            }
        } else {
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found for ID: " + componentId));

        }
    }

    /**
     * Without "timeout", the component runs with no time limit. With it, the value is resolved
     * against the context; only a numeric result is used, truncated to int (2500.9 gives 2500),
     * and anything else falls back to 50000 ms. An exception before dispatch is logged and posted
     * as adError 20106.
     */
    public final void executeSubScene(JSONObject subScene, JSONArray allSubScenes, SceneCompletionCallback parentCallback) {
        try {
            String sceneId = subScene.getString("sceneId");
            // The name is used only for logging and for the callback; it falls back to the id.
            String sceneName = subScene.optString("sceneName", sceneId);

            VallaniaLog.log(CUSTOM, "====================");
            VallaniaLog.log(CUSTOM, "---- [SubScene: " + sceneName + "] START ----");

            this.flowContext.jsonData = subScene;

            Object timeoutObj = subScene.opt("timeout");
            ComponentContext componentContext = this.flowContext;

            // Captured now, so a later executeScene call does not change which parent this
            // sub-scene reports.
            String parentScene = this.currentSceneName;
            SubSceneCallback componentCallback = new SubSceneCallback(
                    this, subScene, allSubScenes, parentCallback, componentContext, parentScene, sceneId, sceneName);

            // On this path, a missing component or a failed instantiation goes to the sub-scene
            // callback's onError, not straight to adError as in executeScene.
            if (timeoutObj == null) {
                Class<? extends IComponent> componentClass = ComponentRegistry.getInstance().getComponentClass(sceneId);
                if (componentClass != null) {
                    try {
                        IComponent component = componentClass.newInstance();
                        SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                        boolean useMainThread = annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN;
                        if (useMainThread) {
                            componentExecutor.executeOnMainThread(component, flowContext, componentCallback, subScene);
                        } else {
                            componentExecutor.executeOnBackgroundThread(component, flowContext, componentCallback, subScene);
                        }
                    } catch (Exception e) {
                        componentCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to create component"));
                    }
                } else {
                    componentCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found: " + sceneId));
                }
            } else {
                int timeoutMs = 50000;
                Object timeoutResolved = DownloadChecker.resolveArgument(timeoutObj, componentContext);
                if (timeoutResolved instanceof Number) {
                    timeoutMs = ((Number) timeoutResolved).intValue();
                }

                // Example: "timeout": 2500 arms a 2.5 s limit, and a value that resolves to a
                // string or null arms 50000 ms.
                runComponentWithTimeout(sceneId, flowContext, componentCallback, timeoutMs, subScene);
            }

        } catch (Throwable e) {
            VallaniaLog.log(CUSTOM, "    >> [AdFlowManager]  executeSubScene Failed: " + e);
            postCallback("adError",
                    ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute sub scene " + e.getMessage()));
        }
    }

    /**
     * Runs one component with a time limit. The component's result and the timeout both go through
     * one flag, so clientCallback gets exactly one outcome. The component's own result goes
     * through SingleShotCallback, which is given the same flag, handler and runnable.
     */
    public final void runComponentWithTimeout(String componentId, ComponentContext context, SubSceneCallback clientCallback, int timeoutMs, JSONObject sceneJson) {
        Class<? extends IComponent> componentClass = ComponentRegistry.getInstance()
                .getComponentClass(componentId);
        if (componentClass != null) {
            // Shared by the timeout runnable, the wrapper and the catch block below; whichever
            // sets it first reports the outcome, and later attempts do nothing.
            AtomicBoolean timeouted = new AtomicBoolean(false);
            try {
                IComponent component = componentClass.newInstance();

                // A separate main-looper handler, so removing callbacks from mainHandler does not
                // cancel this timer.
                Handler timeoutHandler = new Handler(Looper.getMainLooper());
                Runnable timeoutRunnable = () -> {
                    if (timeouted.compareAndSet(false, true)) {
                        // This code is the only one that triggerCallback's adError case exempts
                        // from shutting down the executor, should the error be forwarded there.
                        clientCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT, "Component timeout: " + componentId + ", timeoutMs=" + timeoutMs));
                    }
                };

                // Forwards only the first result: either the component's own or the timeout
                SingleShotCallback timeoutWrapper = new SingleShotCallback(timeouted, timeoutHandler, timeoutRunnable, clientCallback);

                // The timer is posted before dispatch, so time spent queued in the executor
                // counts. With 2500, the error is queued 2.5 s from now unless the component
                // reports first.
                timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
                SceneComponent annotation = componentClass.getAnnotation(SceneComponent.class);
                boolean useMainThread = (annotation == null || annotation.threadMode() == SceneComponent.ThreadMode.MAIN);
                if (useMainThread) {
                    componentExecutor.executeOnMainThread(component, context, timeoutWrapper, sceneJson);
                } else {
                    componentExecutor.executeOnBackgroundThread(component, context, timeoutWrapper, sceneJson);
                }

            } catch (Throwable e) {
                // If the failure comes after the timer was posted, claiming the flag here makes
                // the later timer run do nothing. If newInstance failed, the timer was never
                // posted.
                if (timeouted.compareAndSet(false, true)) {
                    clientCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component exception: " + componentId));
                }
            }
        } else {
            // No timer is armed for an unknown id; the error is reported at once on the caller's
            // thread.
            clientCallback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Component not found: " + componentId));
        }
    }

    /**
     * Runs the "onComplete" hook of a scene's params. A string is used only when it is wrapped as
     * "@{...}", and it always runs async. An array runs each entry in order. Any other value, or a
     * missing key, does nothing. No result callback is given to ApiRegistry.
     */
    public static void runOnComplete(JSONObject params, ComponentContext exectorContext) throws JSONException {
        if (params.has("onComplete")) {
            Object onCompleteObj = params.get("onComplete");

            if (onCompleteObj instanceof String) {
                String apiCall = (String) onCompleteObj;
                if (apiCall.startsWith("@{") && apiCall.endsWith("}")) {
                    ApiCallConfig callConfig = new ApiCallConfig(apiCall, true);
                    ApiRegistry.INSTANCE.execute(callConfig, exectorContext, null);
                }
            } else if (onCompleteObj instanceof JSONArray) {
                JSONArray onCompleteArray = (JSONArray) onCompleteObj;
                for (int i = 0; i < onCompleteArray.length(); i++) {
                    JSONObject apiConfig = onCompleteArray.getJSONObject(i);
                    // An entry without "api" throws JSONException out of this method, and the
                    // entries after it are skipped.
                    String apiName = apiConfig.getString("api");
                    // Here async defaults to true, unlike in handleIntermediateState, where it
                    // defaults to false.
                    boolean async = apiConfig.optBoolean("async", true);

                    ApiCallConfig config = new ApiCallConfig(apiName, async);
                    JSONObject paramsArg = apiConfig.optJSONObject("parameters");
                    if (paramsArg != null) {
                        HashMap<String, Object> paramsMap = new HashMap<>();
                        Iterator<String> paramKeys = paramsArg.keys();
                        while (paramKeys.hasNext()) {
                            // A parameter that cannot be read is skipped, so the map may hold
                            // fewer keys than the JSON.
                            try {
                                String paramKey = paramKeys.next();
                                paramsMap.put(paramKey, paramsArg.get(paramKey));
                            } catch (Exception ignore) {
                            }
                        }
                        // Without a "parameters" object, config.parameters is left as
                        // ApiCallConfig sets it.
                        config.parameters = paramsMap;
                    }
                    ApiRegistry.INSTANCE.execute(config, exectorContext, null);
                }
            }
        }
    }

    /**
     * Matches the request's apiKey against the "IntermediateState" entries of request.data's
     * "config" object and runs their APIs. Entries are collected first and run afterwards, so a
     * malformed entry aborts the whole call before any API runs. Every failure is logged and not
     * rethrown.
     */
    public final void handleIntermediateState(ComponentIntermediateState request, ComponentContext exectorContext) {
        // Called before any check, so the request is resolved even when no config or no matching
        // entry exists.
        request.resolve();
        try {
            VallaniaLog.log(CUSTOM, "    >> [AdFlowManager] Handling intermediate state: " + request.apiKey);
            // A "config" value that is not a JSONObject throws ClassCastException, which is caught
            // and logged below.
            JSONObject stateJson = (JSONObject) request.data.get("config");
            if (stateJson == null) {
                return;
            }

            JSONArray intermediateStateArray = stateJson.optJSONArray("IntermediateState");
            if (intermediateStateArray == null) {
                VallaniaLog.log(CUSTOM, new Object[]{"    >> [AdFlowManager] No intermediate state config found"});
                return;
            }

            List<SceneKey> apisToExecute = new ArrayList<>();
            for (int i = 0; i < intermediateStateArray.length(); i++) {
                JSONObject intermediateState = intermediateStateArray.getJSONObject(i);
                String apiKey = intermediateState.optString("apikey");
                // Entries with an empty or missing "apikey" never match. Several matching entries
                // each add their APIs, in array order.
                if (!TextUtils.isEmpty(apiKey) && request.apiKey.equals(apiKey)) {
                    // A single "api" takes precedence over an "apis" list in the same entry.
                    // Unlike list items, it is added even when empty.
                    if (intermediateState.has("api")) {
                        String apiName = intermediateState.optString("api");
                        boolean async = intermediateState.optBoolean("async", false);
                        apisToExecute.add(new SceneKey(apiName, async));
                    } else if (intermediateState.has("apis")) {
                        JSONArray apisArray = intermediateState.optJSONArray("apis");
                        if (apisArray != null) {
                            for (int k = 0; k < apisArray.length(); k++) {
                                JSONObject apiItem = apisArray.getJSONObject(k);
                                String apiName = apiItem.optString("api");
                                boolean async = apiItem.optBoolean("async", false);
                                if (!TextUtils.isEmpty(apiName)) {
                                    apisToExecute.add(new SceneKey(apiName, async));
                                }
                            }
                        }
                    }
                }
            }

            for (SceneKey apiEntry : apisToExecute) {
                // Names without the "@{" prefix are skipped silently, but they still count in the
                // total logged below.
                if (apiEntry.key.startsWith("@{")) {
                    // "@{this.name(...)}" is handled locally as a flow event, not through
                    // ApiRegistry.
                    if (apiEntry.key.contains("@{this.")) {
                        handleThisCall(apiEntry.key, request);
                        continue;
                    }
                    try {
                        ApiCallConfig config = new ApiCallConfig(apiEntry.key, apiEntry.flag, request);
                        // The forwarder passes the API's result back for this request. A failure
                        // of one API is logged and the loop continues.
                        ApiRegistry.INSTANCE.execute(config, exectorContext, new ApiResultForwarder(request));
                    } catch (Exception e) {
                        VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Failed to execute API", e);
                    }
                }
            }

            VallaniaLog.log(CUSTOM, "    >> [AdFlowManager] Executed " + apisToExecute.size() + " APIs for key: " + request.apiKey);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Failed to handle intermediate state", e);
        }
    }

    /**
     * Turns "@{this.name(args)}" into the flow event "name". Trace for "@{this.adReward()}":
     * stripping the first two characters and the last gives "this.adReward()"; splitting on "("
     * gives ["this.adReward", ")"]; dropping "this." gives "adReward", which is posted.
     * "@{this.adClick}" (one part) or "@{this.a(b())}" (three parts) is rejected and reports
     * FALSE.
     */
    public final void handleThisCall(String apiName, ComponentIntermediateState request) {
        try {
            String callName = apiName.substring(2, apiName.length() - 1);
            String[] parts = callName.split("\\(");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid this call format: " + apiName);
            }
            String operation = parts[0].substring(5);
            // Only the name before the parenthesis is used; the arguments are not passed on.
            parts[1].replace(")", "");

            VallaniaLog.log(CUSTOM, "Executing this call: " + apiName + " -> triggerCallback(" + operation + ")");

            postCallback(operation, null);

            // TRUE is reported as soon as the event is queued, before triggerCallback has run it.
            if (request.resultCallback != null) {
                request.resultCallback.onResult(request.apiKey, Boolean.TRUE);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Failed to handle this call: " + apiName, e);
            if (request.resultCallback != null) {
                request.resultCallback.onResult(request.apiKey, Boolean.FALSE);
            }
        }
    }

    /**
     * Unlike the other events, this one reaches flowCallback directly on the caller's thread, with
     * no main-looper post and no once-only flag. A non-string "custom_event" is ignored, and
     * "custom_params" may be null.
     */
    public final void handleCustomEvent(HashMap map) {
        VallaniaLog.log(CUSTOM, "AdFlowManager received event: " + "custom_event" + ", data: " + map);
        try {
            Object customEvent = map.get("custom_event");
            if (customEvent instanceof String) {
                Object customParams = map.get("custom_params");
                if (flowCallback != null) {
                    flowCallback.onCustomEvent((String) customEvent, customParams);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "handleCustomEvent exception ", e);
        }
    }

    // handleCustomEvent and dispatchCallback under the names components call.
    public final void sendCustomEvent(java.util.Map map) { handleCustomEvent(new HashMap(map)); }

    public final void dispatchEvent(String name, ComponentError error) { dispatchCallback(name, error); }

    public final void dispatch(String name, ComponentError error) { dispatchCallback(name, error); }

    public final void onComponentError(String name, ComponentError error) { dispatchCallback(name, error); }

    public final void invoke(String name, ComponentError error) { dispatchCallback(name, error); }

    public final void onEvent(String name, ComponentError error) { dispatchCallback(name, error); }

    public final void sendEvent(String name, ComponentError error) { dispatchCallback(name, error); }

    /**
     * instanceof is false only for a null error, which the second branch posts as null, so the
     * result always equals postCallback(name, error).
     */
    public final void dispatchCallback(String name, ComponentError error) {
        if (error instanceof ComponentError) {
            postCallback(name, error);
        } else {
            postCallback(name, null);
        }
    }

    /**
     * Called from triggerCallback's adError case for every error except a component timeout.
     * Failures are logged so that the error callback still runs.
     */
    public final void shutdownExecutor() {
        try {
            VallaniaLog.log(CUSTOM, "Shutting down component executor after load flow completion");
            if (componentExecutor != null) {
                componentExecutor.shutdown();
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Error shutting down component executor", e);
        }
    }

    /**
     * Runs on the main thread through postCallback. The once-only events are guarded by flags in
     * flowContext, so repeated posts are dropped. A missing flowContext or flowCallback, or a flag
     * holding a non-Boolean, throws; the exception is logged and the event is lost.
     */
    public final void triggerCallback(String name, ComponentError error) {
        try {
            switch (name) {
                case "adStart":
                    VallaniaLog.log(CUSTOM, "触发回调: adStart ");
                    // No listener method is called for adStart.
                    flowCallback.getClass();
                    break;
                case "adComplete": {
                    // adComplete and the first load-phase adError share this flag, so whichever
                    // arrives first ends the load phase and the other is ignored.
                    Boolean hasLoadFinish = (Boolean) flowContext.get("hasLoadFinishCallback");
                    if (hasLoadFinish != null && hasLoadFinish) {
                        return;
                    }
                    flowContext.put("hasLoadFinishCallback", true);
                    // Cancels the load timeout armed by startFlow.
                    if (timeoutTask != null) {
                        mainHandler.removeCallbacks(timeoutTask);
                        timeoutTask = null;
                    }
                    VallaniaLog.log(CUSTOM, "触发回调: adComplete ");
                    flowCallback.onAdComplete(flowContext);
                    break;
                }
                case "adReward": {
                    Boolean hasReward = (Boolean) flowContext.get("hasRewardCallback");
                    if (hasReward != null && hasReward) {
                        return;
                    }
                    flowContext.put("hasRewardCallback", true);
                    VallaniaLog.log(CUSTOM, "触发回调: adReward");
                    flowCallback.onAdReward(flowContext);
                    break;
                }
                case "adError": {
                    // With no context, the error goes straight to the listener and skips shutdown
                    // and deduplication.
                    if (flowContext == null && flowCallback != null) {
                        flowCallback.handleAdError(null, error);
                        return;
                    }
                    // The executor is shut down before the deduplication checks, so it also
                    // happens for errors that are dropped below.
                    if (error != null) {
                        if (error.getErrorCode() != ComponentError.LOAD_FAILED_COMPONENT_TIME_OUT) {
                            shutdownExecutor();
                        }
                    }
                    if (flowCallback != null) {
                        // Once loading has finished, an error counts only as a show-phase failure.
                        // Example: after adComplete, with isShowPhase TRUE and no show callback
                        // yet, the first adError becomes onShowError, and a second adError is
                        // dropped.
                        Boolean hasMoreAds = (Boolean) flowContext.get("hasLoadFinishCallback");
                        if (hasMoreAds != null && hasMoreAds) {
                            Boolean isShowPhase = (Boolean) flowContext.get("isShowPhase");
                            Boolean hasShowCallback = (Boolean) flowContext.get("hasShowCallback");
                            if (Boolean.TRUE.equals(isShowPhase)) {
                                if (hasShowCallback != null && hasShowCallback) {
                                    return;
                                }
                                flowContext.put("hasShowCallback", true);
                                flowContext.put("hasShowErrorCallback", true);
                                VallaniaLog.log(CUSTOM, "触发回调: onShowError (show phase adError)");
                                flowCallback.onShowError(flowContext, error);
                            }
                            // An error after loading, outside the show phase or after a show
                            // callback, is dropped.
                            return;
                        }
                        VallaniaLog.log(CUSTOM, "触发回调: adError 但是hasMoreAds为false");
                        // The first error before loading has finished ends the load phase, cancels
                        // the timeout, and goes to handleAdError.
                        flowContext.put("hasLoadFinishCallback", true);
                        if (timeoutTask != null) {
                            mainHandler.removeCallbacks(timeoutTask);
                            timeoutTask = null;
                        }
                        flowCallback.handleAdError(flowContext, error);
                    }
                    break;
                }
                // Clicks, skips, video completion, close and leave-app have no flag, so every post
                // reaches the listener.
                case "adClick":
                    VallaniaLog.log(CUSTOM, "触发回调: adClick");
                    flowCallback.onAdClick(flowContext);
                    break;
                case "adSkip":
                    VallaniaLog.log(CUSTOM, "触发回调: adSkip");
                    flowCallback.onAdSkip(flowContext);
                    break;
                case "onVideoComplete":
                    VallaniaLog.log(CUSTOM, "触发回调: onVideoComplete");
                    flowCallback.onVideoComplete(flowContext);
                    break;
                case "onEndCardShow":
                    // Suppressed once a show error has been reported; onAdShow resets this flag to
                    // false.
                    if (flowContext.get("hasShowErrorCallback") != null && (Boolean) flowContext.get("hasShowErrorCallback")) {
                        return;
                    }
                    VallaniaLog.log(CUSTOM, "触发回调: onEndCardShow");
                    flowCallback.onEndCardShow(flowContext);
                    break;
                case "onAdClose":
                    VallaniaLog.log(CUSTOM, "触发回调: onAdClose");
                    flowCallback.onAdClose(flowContext);
                    break;
                case "onAdShow": {
                    Boolean hasShow = (Boolean) flowContext.get("hasShowCallback");
                    if (hasShow != null && hasShow) {
                        return;
                    }
                    // onAdShow and onShowError share hasShowCallback, so only the first of them
                    // per context is delivered.
                    flowContext.put("hasShowCallback", true);
                    flowContext.put("hasShowErrorCallback", false);
                    VallaniaLog.log(CUSTOM, "触发回调: onAdShow");
                    flowCallback.onAdShow(flowContext);
                    break;
                }
                case "onShowError": {
                    Boolean hasShowError = (Boolean) flowContext.get("hasShowCallback");
                    if (hasShowError != null && hasShowError) {
                        return;
                    }
                    flowContext.put("hasShowCallback", true);
                    flowContext.put("hasShowErrorCallback", true);
                    VallaniaLog.log(CUSTOM, "触发回调: onShowError");
                    flowCallback.onShowError(flowContext, error);
                    break;
                }
                case "onLeaveApp":
                    VallaniaLog.log(CUSTOM, "触发回调: onLeaveApp");
                    flowCallback.onLeaveApp(flowContext);
                    break;
                // Names that match no case, such as an unrecognised onSuccessCallback value, are
                // ignored without logging.
                default:
                    break;
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM_WITH_THROWABLE, "Failed to trigger callback: " + name, e);
        }

    }
}
