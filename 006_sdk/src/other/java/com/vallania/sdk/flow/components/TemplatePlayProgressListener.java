/*
 * Turns player progress into the progress bar value, AdVideoTracker calls and quartile reports,
 * writing the last reported step back into the component.
 */
package com.vallania.sdk.flow.components;

import android.widget.ProgressBar;

import com.vallania.sdk.base.common.video.view.VideoProgressListener;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.AdVideoTracker;

import org.json.JSONObject;

class TemplatePlayProgressListener implements VideoProgressListener {
    public final JSONObject config;
    public final TemplatePlayComponent component;

    public TemplatePlayProgressListener(TemplatePlayComponent component, JSONObject config) {
        this.component = component;
        this.config = config;
    }

    // 分发onProgress事件
    @Override
    public final void onProgress(long current, long total) {
        // A zero or negative total would make the division below fail or mislead, so such updates
        // are ignored.
        if (total <= 0) return;

        //追踪视频播放进度
        AdVideoTracker.trackProgress(component.context, current, total, component.muted);

        //计算播放百分比
        int percent = (int) (current * 100 / total);
        //设置progressbar的进度值
        ProgressBar progressBar = component.progressBar;
        // Example: current 12000 of total 30000 gives percent 40, so the bar shows 40 and the step
        // computed below is 25.
        if (progressBar != null) progressBar.setProgress(percent);

        //计算每隔25%的数值
        int step = (percent / 25) * 25;
        //如果step是个有效值
        if (step < 100 && step > component.lastProgressStep) {
            //上报video_progress报点
            TrackManager.getInstance().track(new TrackEventData("video_progress", component.context).putData("progress", step));
            //按四分位点上对应事件
            FlowExecutor executor = component.executor;
            // A step is reported only when above lastProgressStep and below 100, so each quartile
            // goes out at most once and 100 is left to the COMPLETED state; a jump from 20% to 80%
            // reports only 75, skipping the 25 and 50 events.
            if (executor != null) {
                if (step == 25) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = "video_event";
                    event.params.put("config", config);
                    event.params.put("video_event", VideoEventType.firstQuartile);
                    executor.sendEvent(event);
                } else if (step == 50) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = "video_event";
                    event.params.put("config", config);
                    event.params.put("video_event", VideoEventType.midpoint);
                    executor.sendEvent(event);
                } else if (step == 75) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = "video_event";
                    event.params.put("config", config);
                    event.params.put("video_event", VideoEventType.thirdQuartile);
                    executor.sendEvent(event);
                }
            }
            // Updated even without an executor, so a quartile event skipped for that reason is
            // never retried.
            component.lastProgressStep = step;
        }
    }
}
