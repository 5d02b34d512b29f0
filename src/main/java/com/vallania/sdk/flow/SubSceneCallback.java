/*
 * Handles one sub-scene's outcome and advances the chain. On success it runs runOnComplete, posts
 * the scene's onSuccessCallback if set, and then executes the sibling named by nextScene or
 * completes the parent when there is none. On error, an onError strategy of continue advances the
 * same way but without those two steps. Any other strategy passes the error to the parent.
 */
package com.vallania.sdk.flow;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubSceneCallback implements IComponent.ComponentCallback {

    public final AdFlowManager executor;
    public final com.vallania.sdk.flow.context.ComponentContext sceneContext;
    public final JSONArray subScenes;
    /**
     * Passed unchanged to each next sub-scene, so every link reports the end of the chain to the
     * same parent.
     */
    public final SceneCompletionCallback parentCallback;
    public final JSONObject sceneJson;
    public final String sceneName;

    public SubSceneCallback(AdFlowManager executor, JSONObject sceneJson, JSONArray subScenes,
                     SceneCompletionCallback parentCallback, com.vallania.sdk.flow.context.ComponentContext sceneContext, String parentId, String instanceId, String sceneName) {
        this.executor = executor;
        this.sceneJson = sceneJson;
        this.subScenes = subScenes;
        this.parentCallback = parentCallback;
        this.sceneContext = sceneContext;
        this.sceneName = sceneName;
    }

    @Override
    public void onComplete() {
        try {
            // A JSONException here skips the success callback and the next-scene step and ends in
            // the adError posted below, without notifying the parent.
            AdFlowManager.runOnComplete(sceneJson, executor.flowContext);

            // 核心日志：处理成功回调
            String successCallback = sceneJson.optString("onSuccessCallback", null);
            String sceneId = sceneJson.optString("sceneId", "unknown");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleSuccessCallbackIfNeeded: 场景[" + sceneId +
                    "] 结束，onSuccessCallback=" + successCallback);
            if (!TextUtils.isEmpty(successCallback)) {
                executor.postCallback(successCallback, null);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + sceneName + "] END ----");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");

            // The first sibling whose sceneId matches wins. For example, nextScene "b" with
            // subScenes [{sceneId:"a"},{sceneId:"b"}] stops the scan at index 1 and executes that
            // object.
            if (sceneJson.has("nextScene")) {
                String nextSceneId = sceneJson.getString("nextScene");
                JSONObject nextSceneJson = null;

                for (int i = 0; i < subScenes.length(); i++) {
                    JSONObject scene = subScenes.getJSONObject(i);
                    if (scene.optString("sceneId", "").equals(nextSceneId)) {
                        nextSceneJson = scene;
                        break;
                    }
                }

                // An id with no matching sibling is treated like a missing nextScene, so the chain
                // ends and the parent completes.
                if (nextSceneJson != null) {
                    executor.executeSubScene(nextSceneJson, subScenes, parentCallback);
                } else {
                    parentCallback.onComplete();
                }
            } else {
                parentCallback.onComplete();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute next sub scene", e);
            executor.postCallback("adError", ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "Failed to execute next sub scene " + e.getMessage()));
        }
    }

    @Override
    public void onError(ComponentError error) {
        try {
            // A missing onError defaults to fail. The comparison ignores case, so "Continue" also
            // advances, while any other value such as "skip" fails.
            String errorStrategy = sceneJson.has("onError") ?
                    sceneJson.getString("onError") : "fail";

            if ("continue".equalsIgnoreCase(errorStrategy)) {
                // On this path the error is only logged; neither adError nor the parent's onError
                // receives it.
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "失败策略是continue 执行下一个场景", error);

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + sceneName + "] END ----");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");

                if (sceneJson.has("nextScene")) {
                    String nextSceneId = sceneJson.getString("nextScene");
                    JSONObject nextSceneJson = null;

                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject scene = subScenes.getJSONObject(i);
                        if (scene.optString("sceneId", "").equals(nextSceneId)) {
                            nextSceneJson = scene;
                            break;
                        }
                    }

                    if (nextSceneJson != null) {
                        executor.executeSubScene(nextSceneJson, subScenes, parentCallback);
                    } else {
                        parentCallback.onComplete();
                    }
                } else {
                    parentCallback.onComplete();
                }
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + sceneName + "] END ----");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");

                // The chain stops here with no later siblings executed, and the parent's onError
                // posts adError.
                parentCallback.onError(error);
            }
        } catch (JSONException e) {
            // Only JSONException is caught, so an unchecked exception raised on either path
            // reaches the caller of onError.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle sub scene error strategy", e);
            parentCallback.onError(ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "Failed to handle sub scene error strategy " + e.getMessage()));
        }
    }

    @Override
    public void onEvent(ComponentIntermediateState s) {
        // Uses this sub-scene's own context rather than the flow-wide one.
        this.executor.handleIntermediateState(s, this.sceneContext);
    }
}
