/*
 * Reacts to the first rendered video frame of a TemplatePlayComponent. It tracks progress 0 and
 * starts OMSDK measurement through the provider stored under "om_sdk" in the flow context. When
 * impStandard is 1, it also sends a first_frame event carrying this listener's config to the
 * component's executor.
 */
package com.vallania.sdk.flow.components;

import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.VideoFirstFrameListener;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkStartCallback;

import org.json.JSONObject;

/**
 * First-frame listener. OMSDK measurement starts here, on the first rendered frame, with
 * containerView as the display view.
 */
class TemplatePlayFirstFrameListener implements VideoFirstFrameListener {
    /**
     * The config given at construction is forwarded unchanged in the first_frame event.
     */
    public final JSONObject config;
    public final TemplatePlayComponent component;

    public TemplatePlayFirstFrameListener(TemplatePlayComponent component, JSONObject config) {
        this.component = component;
        this.config = config;
    }

    @Override
    public final void onFirstFrame() {
        //上报video_progress=0事件
        TrackManager.getInstance().track(new TrackEventData("video_progress", component.context).putData("progress", 0));

        FlowContext flowContext = component.context;
        FrameLayout displayView = component.containerView;
        //first frame 渲染后，才开始om sdk 监测，这里要注意
        if (flowContext != null) {
            // Measurement is skipped when the flow context is null or has no om_sdk entry.
            OMSDKApiProvider omsdk = (OMSDKApiProvider) flowContext.get("om_sdk");
            if (omsdk != null) {
                omsdk.invoke("start", displayView, null, flowContext, true, new OmsdkStartCallback());
            }
        }
        //impStandard 为 1 时，first frame 渲染后才给引擎执行回调
        if (component.impStandard == 1 && component.executor != null) {
            // With any impStandard other than 1, or with no executor, no first_frame event is sent
            // here.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [TemplatePlayComponent] callback by onFirstFrame!");
            ComponentEvent event = new ComponentEvent();
            event.name = "first_frame";
            event.params.put("config", config);
            component.executor.sendEvent(event);
        }
    }
}
