/*
 * Continues a chain of sub-scenes once one of them ends. On completion it records success, applies
 * the scene's output context and dispatches any "onSuccessCallback". It then runs the sibling
 * named by "nextScene" through the SceneExecutor, or calls the enclosing sequence callback when
 * there is no such sibling. On error it records failure and either continues the same way when the
 * scene's "onError" strategy is "continue" or passes the error up. Intermediate results go
 * straight to the executor.
 */
package com.vallania.sdk.flow;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.IComponent;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.SceneState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubSceneCallback implements IComponent.ComponentCallback {

    public final JSONObject scene;
    public final JSONArray subScenes;
    public final SequenceSceneCallback next;
    public final FlowContext context;
    public final String sceneId;
    public final String sceneName;
    public final String label;
    public final SceneExecutor sceneExecutor;

    /**
     * subScenes is the full sibling list searched for the next scene, and next is told when the
     * chain ends; sceneId, sceneName and label serve only state updates and logging.
     */
    public SubSceneCallback(SceneExecutor sceneExecutor, JSONObject scene, JSONArray subScenes, SequenceSceneCallback next, FlowContext context, String sceneId, String sceneName, String label) {
        this.sceneExecutor = sceneExecutor;
        this.scene = scene;
        this.subScenes = subScenes;
        this.next = next;
        this.context = context;
        this.sceneId = sceneId;
        this.sceneName = sceneName;
        this.label = label;
    }

    @Override
    public final void onComplete() {
        try {
            sceneExecutor.updateSceneState(scene, sceneExecutor.flowContext, sceneId, sceneName, true);
            // 应用最终的输出上下文
            SceneExecutor.applyContext(scene, sceneExecutor.flowContext);

            // 处理成功后的自定义回调
            String successCallback = scene.optString("onSuccessCallback", null);
            String currentSceneId = scene.optString("sceneId", "unknown");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleSuccessCallbackIfNeeded: 场景[" + currentSceneId + "] 结束，onSuccessCallback=" + successCallback);

            // optString with a null fallback yields null for an absent key, and isEmpty treats
            // null and "" alike, so only a non-empty name is dispatched, and it is dispatched with
            // no payload.
            if (!TextUtils.isEmpty(successCallback)) {
                sceneExecutor.dispatch(successCallback, null);
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + label + "] END ----");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");

            // The next scene is found by a linear scan on "sceneId" where the first match wins, so
            // duplicate ids resolve to the earliest sibling. Example: nextScene "b" over siblings
            // [a, b, c] runs b, while "x" matches nothing and ends the chain through
            // next.onComplete().
            if (scene.has("nextScene")) {
                String nextSceneId = scene.getString("nextScene");
                JSONObject nextScene = null;
                for (int i = 0; i < subScenes.length(); i++) {
                    JSONObject candidate = subScenes.getJSONObject(i);
                    if (candidate.optString("sceneId", "").equals(nextSceneId)) {
                        nextScene = candidate;
                        break;
                    }
                }
                if (nextScene != null) {
                    sceneExecutor.runSubScene(nextScene, subScenes, next);
                } else {
                    next.onComplete();
                }
            } else {
                next.onComplete();
            }
        } catch (Exception e) {
            // Any exception, such as a JSON read error or one thrown while starting the next
            // scene, re-marks this scene as failed and dispatches "adError" with an internal-error
            // code; next is not called on this path.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute next sub scene", e);
            sceneExecutor.updateSceneState(scene, sceneExecutor.flowContext, sceneId, sceneName, false);
            sceneExecutor.dispatch("adError", ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute next sub scene " + e.getMessage()));
        }
    }

    @Override
    public final void onResult(SceneState result) {
        sceneExecutor.handleState(result, context);
    }


    @Override
    public final void onError(ComponentError error) {
        try {
            sceneExecutor.updateSceneState(scene, context, sceneId, sceneName, false);


            // A missing "onError" defaults to "fail"; only "continue", in any letter case, keeps
            // the chain going, so any other value behaves as fail.
            String onErrorStrategy = scene.has("onError") ? scene.getString("onError") : "fail";
            boolean continueOnError = "continue".equalsIgnoreCase(onErrorStrategy);

            if (continueOnError) {
                // 执行下一个子场景
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "失败策略是continue 执行下一个场景", error);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + label + "] END ----");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");

                // This is the same lookup as on success, so a tolerated error whose nextScene is
                // absent or unmatched still ends the sequence as completed.
                if (scene.has("nextScene")) {
                    String nextSceneId = scene.getString("nextScene");
                    JSONObject nextScene = null;
                    for (int i = 0; i < subScenes.length(); i++) {
                        JSONObject candidate = subScenes.getJSONObject(i);
                        if (candidate.optString("sceneId", "").equals(nextSceneId)) {
                            nextScene = candidate;
                            break;
                        }
                    }
                    if (nextScene != null) {
                        sceneExecutor.runSubScene(nextScene, subScenes, next);
                    } else {
                        next.onComplete();
                    }
                } else {
                    next.onComplete();
                }
            } else {
                // 失败策略不是 continue（如 "fail" 或未配置），直接触发错误回调
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "---- [SubScene: " + label + "] END ----");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "====================");
                next.onError(error);
            }
        } catch (JSONException e) {
            // JSON errors while reading the strategy or the siblings become an internal-error
            // report to the enclosing callback instead of propagating.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to handle sub scene error strategy", e);
            next.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to handle sub scene error strategy " + e.getMessage()));
        }
    }
}
