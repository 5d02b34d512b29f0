/*
 * Shared base for flow components. execute forwards to start, which subclasses override unless
 * they override execute itself. notifyResult turns an outcome into a callback and, on failure,
 * into a "component_failed" tracking event. finish, handleResult and reportResult are plain
 * aliases of notifyResult. Subclasses set sceneParams, which supplies the scene id for that event.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

/**
 * Base component class
 * Provides unified component result handling
 */
public abstract class BaseComponent implements IComponent{

    /**
     * Scene configuration for this instance; when it is null, the tracked scene_id is an empty
     * string.
     */
    public JSONObject sceneParams;
    /**
     * Unified result callback handling
     */
    public final void notifyResult(ComponentCallback callback, boolean success, ComponentError error,  ComponentContext context) {
        // A failure with a null error reports nothing: no callback and no tracking event.
        if (success) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (error != null) {
                if (callback != null) {
                    callback.onError(error);
                }

                // Tracking runs after the callback, and any exception from it is only logged, so
                // it cannot change the outcome already reported.
                try {
                    // 💥 上报 Scene 组件失败
                    TrackManager.getInstance().track(new TrackEventData(
                            context, "component_failed")
                            .putData("scene_id", sceneParams == null ? "" : sceneParams.optString("sceneId"))
                            .putData("error_msg", error.getMessage() + " " + error.getInternalMessage()));
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseComponent] component failed:" + e.getMessage());
                }
            }
        }
    }

    /**
     * The flow's entry point. The 2.0.7 components implement it either as execute or as start;
     * this runs start for those that implement start.
     */
    @Override
    public void execute(ComponentContext context, com.vallania.sdk.flow.executor.MainThreadCallback callback, JSONObject params) {
        start(context, callback, params);
    }

    /**
     * Empty by default, so a component that overrides neither execute nor start never calls back.
     */
    public void start(ComponentContext context, com.vallania.sdk.flow.executor.MainThreadCallback callback, JSONObject params) {
    }

    // notifyResult under the names the other versions' components call.
    public final void finish(ComponentCallback callback, boolean success, ComponentError error, ComponentContext context) { notifyResult(callback, success, error, context); }
    public final void handleResult(ComponentCallback callback, boolean success, ComponentError error, ComponentContext context) { notifyResult(callback, success, error, context); }
    public final void reportResult(ComponentCallback callback, boolean success, ComponentError error, ComponentContext context) { notifyResult(callback, success, error, context); }

    /**
     * Defaults to true; subclasses can override it to return false.
     */
    public boolean isBlocking() {
        return true;
    }

    public void reset(){}
}
