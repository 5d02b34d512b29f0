/*
 * Handles the outcome of a main scene's component for AdFlowManager. On success it runs
 * runOnComplete on the scene config and then either starts the config's subScenes chain or
 * finishes the scene directly. Component errors and failures in that step are turned into an
 * adError callback. Intermediate states go to the manager with the flow-wide context.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InitCompletionCallback implements IComponent.ComponentCallback {

    public final JSONObject sceneConfig;
    public final String sceneName;
    public final JSONObject sceneParams;
    public final AdFlowManager executor;

    public InitCompletionCallback(AdFlowManager executor,
                           JSONObject scene, String sceneName, JSONObject params) {
        this.executor = executor;
        this.sceneConfig = scene;
        this.sceneName = sceneName;
        this.sceneParams = params;

    }

    @Override
    public void onComplete() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Main scene initCompleted: " + this.sceneName);
            try {
                // A JSONException from this step is ignored, so the sub-scene or completion branch
                // below still runs.
                AdFlowManager.runOnComplete(this.sceneConfig, this.executor.flowContext);
            } catch (JSONException ex) {
                // ignore
            }

            // With a subScenes array, completion is left to the chain started by executeSubScenes.
            // Without one, handleSceneComplete is called at once.
            if (this.sceneConfig.has("subScenes")) {
                JSONArray subScenes = this.sceneConfig.getJSONArray("subScenes");
                this.executor.executeSubScenes(subScenes, this.sceneConfig, this.sceneParams);
            } else {
                this.executor.handleSceneComplete(this.sceneConfig, this.sceneName, this.sceneParams);
            }
        } catch (Exception e) {
            // Other failures land here, including a subScenes value that is not an array, which
            // makes getJSONArray throw. They are logged and posted as adError with
            // LOAD_FAILED_INTERNAL_ERROR and the exception message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
            this.executor.postCallback("adError", ComponentError.createCustomInternalMsg(
                    ComponentError.LOAD_FAILED_INTERNAL_ERROR,
                    "Scene execution failed " + e.getMessage()));
        }
    }

    @Override
    public void onError(ComponentError error) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", error);
        // Component errors are forwarded unchanged, with no retry or fallback.
        this.executor.postCallback("adError", error);
    }

    @Override
    public void onEvent(ComponentIntermediateState s) {
        // Uses the flow-wide context; SubSceneCallback passes its own scene context instead.
        this.executor.handleIntermediateState(s, this.executor.flowContext);
    }
}
