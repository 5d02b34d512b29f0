/*
 * Closes out a scene whose sub-scene chain has ended. It shuts down the manager's executor when
 * the sceneId is load_ad_scene and then asks AdFlowManager to complete the scene. SubSceneCallback
 * calls onComplete when the chain runs out of next scenes, on both the success and the
 * continue-on-error paths. It calls onError when a sub-scene fails under any other strategy.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import org.json.JSONObject;

public final class SceneCompletionCallback implements IComponent.ComponentCallback {

    public final AdFlowManager executor;
    public final JSONObject sceneJson;
    public final JSONObject callbackParams;

    public SceneCompletionCallback(AdFlowManager executor, JSONObject scene, JSONObject params) {
        this.executor = executor;
        this.sceneJson = scene;
        this.callbackParams = params;
    }

    @Override
    public void onComplete() {
        // The shutdown and the completion sit in separate try blocks, so a failure while shutting
        // down is only logged and the scene is still completed.
        try {
            // optString returns an empty string for a missing sceneId, so neither comparison can
            // see null.
            String sceneId = sceneJson.optString("sceneId");
            if (sceneId.equals("load_ad_scene")) {
                this.executor.shutdownExecutor();
            } else if (sceneId.equals("show_scene")) {
                // no action for the show scene
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
        }

        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "All sub-scenes completed");
            // sceneName falls back to an empty string when the config has none.
            this.executor.handleSceneComplete(this.sceneJson, this.sceneJson.optString("sceneName", ""), this.callbackParams);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
            // A completion failure becomes adError with LOAD_FAILED_INTERNAL_ERROR and the
            // exception message appended.
            this.executor.postCallback("adError", ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "Scene execution failed " + e.getMessage()));
        }
    }

    @Override
    public void onError(ComponentError error) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", error);
        // Errors from the chain are forwarded unchanged as adError.
        this.executor.postCallback("adError", error);
    }

    @Override
    public void onEvent(ComponentIntermediateState s) {
        this.executor.handleIntermediateState(s, this.executor.flowContext);
    }
}
