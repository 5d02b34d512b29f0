/*
 * Starts the "load_ad_scene" step on a background thread. It stores the scene parameters, logs the
 * session id, marks "load_campaign_status" as "doing" in the context, and completes the callback
 * at once. Any failure goes to onError with LOAD_FAILED_INTERNAL_ERROR.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

@SceneComponent(value = "load_ad_scene", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class LoadAdComponent extends BaseComponent {
    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject jsonObject) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [LoadAdComponent] start");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start LoadAdComponent");
            VallaniaLog.logDuration(14);
            sceneParams = jsonObject;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoadAdComponent onComplete");
            if(context != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "广告加载流程开始，adSessionId=" + context.get("adSessionId"));
            }
            // A null context skips the log above but throws here, and the catch reports that
            // exception through onError.
            context.put("load_campaign_status", "doing");
            VallaniaLog.logDuration(15);
            // Completion is immediate, so no loading work is awaited in this component.
            callback.onComplete();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute load ad scene", e);
            callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute load ad scene " + e.getMessage()));
        }
    }
}
