/*
 * Base class for flow components. It holds the scene parameters and reports each component's
 * outcome to the executor callback. When a failure carries an error, it also tracks a
 * "component_failed" event.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

public abstract class BaseComponent implements IComponent {

    /**
     * Subclasses assign this in execute before finishing. When it is null, the tracked scene_id is
     * an empty string.
     */
    public JSONObject sceneParams;

    public boolean isEnabled() {
        return true;
    }

    /**
     * 组件执行完成后调用，告诉执行器当前组件已完成
     */
    public final void finishComponent(ComponentCallback flowExecutor, boolean isSuccess, ComponentError error, FlowContext context) {
        // A failure with a null error reaches neither the callback nor tracking.
        if (isSuccess) {
            if (flowExecutor != null) flowExecutor.onSuccess();
        } else if (error != null) {
            if (flowExecutor != null) flowExecutor.onError(error);
            // Tracking runs after the executor has already been notified, so a tracking exception
            // is only logged.
            try {
                // component_failed
                TrackManager.getInstance().track(new TrackEvent("component_failed", context).addData("scene_id", sceneParams == null ? "" : sceneParams.optString("sceneId"))
                        .addData("error_msg", error.getMessage() + " " + error.getInternalMessage()));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BaseComponent] component failed:" + e.getMessage());
            }
        }
    }
}
