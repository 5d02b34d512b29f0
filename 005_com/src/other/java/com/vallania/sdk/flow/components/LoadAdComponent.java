/*
 * Marks the start of the ad-load flow. It keeps the scene parameters and logs the ad session id
 * from the shared context. It then sets "load_campaign_status" to "doing" in that context and
 * reports completion through the callback. The annotation asks for the background thread mode. Any
 * exception becomes LOAD_FAILED_INTERNAL_ERROR, with the exception message appended, and is passed
 * to the callback's onError.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

/**
 * 广告加载 Component
 */
@SceneComponent(value = "load_ad_scene", threadMode = SceneComponent.ThreadMode.BACKGROUND)
public class LoadAdComponent extends BaseComponent {

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [LoadAdComponent] start");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "start LoadAdComponent");
            // The two logDuration calls bracket the logging and the context update of this step.
            VallaniaLog.logDuration(14);
            // Kept on the field inherited from BaseComponent, so later code on this instance can
            // read the scene parameters.
            this.sceneParams = sceneParams;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "LoadAdComponent onComplete");
            if(context != null){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "广告加载流程开始，adSessionId="+context.get("adSessionId"));
            }
            // 标记 load 流程状态为进行中
            context.put("load_campaign_status", "doing");
            VallaniaLog.logDuration(15);
            // Completion is what lets the flow go on, so it is called only after the status entry
            // has been written.
            callback.onComplete();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute load ad scene", e);
            // The message carries the exception's own text after a fixed prefix, for example
            // "Failed to execute load ad scene boom".
            callback.onError(ComponentError.createCustomInternalMsg(ComponentError.LOAD_FAILED_INTERNAL_ERROR, "Failed to execute load ad scene "+e.getMessage()));
        }
    }
}
