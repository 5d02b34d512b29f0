/*
 * Receives the outcome of a sub-scene sequence for one scene JSON and its params. On completion it
 * may load an ad, then runs that scene through the executor's runScene. Results go to handleState
 * with the executor's shared flowContext, and both component errors and failures of runScene reach
 * the executor as "adError" dispatches.
 */
package com.vallania.sdk.flow;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.SceneState;

import org.json.JSONObject;

public final class SequenceSceneCallback implements IComponent.ComponentCallback {
    public final JSONObject scene;
    public final JSONObject params;
    public final SceneExecutor sceneExecutor;

    public SequenceSceneCallback(SceneExecutor sceneExecutor, JSONObject scene, JSONObject params) {
        this.sceneExecutor = sceneExecutor;
        this.scene = scene;
        this.params = params;
    }

    /**
     * Ends a sub-scene chain. The only special case is "load_ad_scene", which also loads the ad.
     * Exceptions from that step are only logged, so the parent scene still runs.
     */
    @Override
    public final void onComplete() {
        try {
            try {
                // With no default given, optString yields an empty string for a missing key, so
                // the switch never receives null, which would throw; an empty id falls to the
                // default branch and does nothing.
                String sceneId = scene.optString("sceneId");
                switch (sceneId) {
                    case "load_ad_scene":
                        sceneExecutor.loadAdScene();
                        break;
                    case "show_scene":
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "All sub-scenes completed");
            // A missing "sceneName" falls back to an empty string, so runScene always gets a
            // non-null name.
            String sceneName = scene.optString("sceneName", "");
            // Keyed by the scene's "sceneName", whereas the main-scene callback passes its sceneId
            // to runScene.
            sceneExecutor.runScene(scene, sceneName, params);
        } catch (Exception e) {
            // Reached only by failures outside the inner try, such as runScene throwing; those are
            // reported with the internal-error code.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", e);
            sceneExecutor.dispatch("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Scene execution failed " + e.getMessage()));
        }
    }

    @Override
    public final void onResult(SceneState result) {
        sceneExecutor.handleState(result, sceneExecutor.flowContext);
    }

    @Override
    public final void onError(ComponentError componentError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Scene execution failed", componentError);
        sceneExecutor.dispatch("adError", componentError);
    }
}
