/*
 * Base for flow components: it holds the scene data and the shared finish step, which answers the
 * component callback and, on failure, tracks a component_failed event.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

public abstract class BaseComponent implements IComponent {

    /**
     * Set by the subclass; finish reads sceneId from it.
     */
    public JSONObject sceneData;

    /**
     * Components are required unless a subclass overrides this.
     */
    public boolean isRequired() {
        return true;
    }

    /**
     * 以下统一执行结束分支的逻辑，如打点等
     */
    public final void finish(ComponentCallback callback, boolean isComponentSuccess, ComponentError error, FlowContext context) {
        // Success only calls onSuccess, with no tracking. A failure with a null error calls no
        // callback and tracks nothing.
        if(isComponentSuccess) {
            if(callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // The callback hears the error before tracking runs. A tracking exception is logged and
        // never reaches the caller, and scene_id falls back to an empty string when sceneData is
        // null.
        if(error != null) {
            if(callback != null) {
                callback.onError(error);
            }
            try{
                TrackManager.getInstance().track(new TrackEventData("component_failed",context).putData("scene_id",sceneData==null?"":sceneData.optString("sceneId")).putData("error_msg", error.getMessage()+" "+error.getInternalMessage()));
            }catch(Exception e){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    "+">> [BaseComponent] "+"component failed:"+e.getMessage());
            }
        }
    }
}
