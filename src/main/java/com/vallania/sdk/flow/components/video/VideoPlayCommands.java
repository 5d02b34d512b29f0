/*
 * Issues play and pause requests by sending a video_start or video_pause flow model to the
 * presenter's executor. Each model carries the presenter's config and the Other pause type. While
 * the executor is null, both commands only log.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.FlowModel;

/**
 * 视频播放控制命令
 */
public final class VideoPlayCommands {
    
    public final VideoPlayPresenter presenter;
    
    public VideoPlayCommands(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }
    
    /**
     * 开始播放
     */
    public final void play() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] play video");
        // Read at call time, so a command sent before the executor is set is dropped, not held
        // back for later.
        ComponentExecutor executor = presenter.executor;
        if (executor != null) {
            FlowModel model = new FlowModel();
            model.event = "video_start";
            model.data.put("config", presenter.config);
            model.data.put("pause_type", PauseType.Other);
            executor.execute(model);
        }
    }
    
    /**
     * 暂停播放
     */
    public final void pause() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] pause video ");
        ComponentExecutor executor = presenter.executor;
        if (executor != null) {
            FlowModel model = new FlowModel();
            model.event = "video_pause";
            model.data.put("config", presenter.config);
            // Tagged Other, like play, so no specific pause reason reaches the flow.
            model.data.put("pause_type", PauseType.Other);
            executor.execute(model);
        }
    }
}
