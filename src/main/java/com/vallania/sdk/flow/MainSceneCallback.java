/*
 * Receives the outcome of the component that starts a main scene and decides how the scene
 * continues. On completion it applies the scene JSON to the executor's shared flowContext, then
 * hands the scene either to runSubScenes or straight to runScene. Results are passed to
 * handleState with that same flowContext, and every failure reaches the executor as an "adError"
 * dispatch.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.SceneState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainSceneCallback implements IComponent.ComponentCallback {
    public final SceneExecutor sceneExecutor;
    public final JSONObject sceneJson;
    public final String sceneId;
    public final JSONObject params;

    public MainSceneCallback(SceneExecutor sceneExecutor, JSONObject sceneJson, String sceneId, JSONObject params) {
        this.sceneExecutor = sceneExecutor;
        this.sceneJson = sceneJson;
        this.sceneId = sceneId;
        this.params = params;
    }

    /**
     * A failure in applyContext is only printed, so the scene still runs. Any other exception,
     * including a bad "subScenes" value, becomes an "adError" with code 20106.
     */
    @Override
    public final void onComplete() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Main scene initCompleted: " + sceneId);
            try {
                // Runs before the subScenes check, so anything it puts into flowContext is already
                // there when the first sub-scene or the scene itself starts.
                SceneExecutor.applyContext(sceneJson, sceneExecutor.flowContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (sceneJson.has("subScenes")) {
                JSONArray subScenes = sceneJson.getJSONArray("subScenes");
                // The whole parent scene JSON and the params are passed along with the array, not
                // just the sub-scenes themselves.
                sceneExecutor.runSubScenes(subScenes, sceneJson, params);
            }else {
                // 如果没有子场景，直接执行主场景
                sceneExecutor.runScene(sceneJson, sceneId, params);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
            sceneExecutor.dispatch("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Scene execution failed " + e.getMessage()));
        }

    }

    @Override
    public final void onResult(SceneState result) {
        // Uses the executor's own flowContext, the same object that onComplete handed to
        // applyContext.
        sceneExecutor.handleState(result, sceneExecutor.flowContext);
    }

    /**
     * Logs the component error and forwards it unchanged as "adError".
     */
    @Override
    public final void onError(ComponentError error)  {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", error);
        sceneExecutor.dispatch("adError", error);
    }
}
