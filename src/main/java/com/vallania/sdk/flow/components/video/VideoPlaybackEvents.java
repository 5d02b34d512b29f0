/*
 * Turns play and pause requests into video_start and video_pause messages for the presenter's flow
 * executor. Each message carries the presenter's config and PauseType.Other. Both methods log the
 * request even when no executor exists, and in that case they do nothing else.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.PauseType;

public final class VideoPlaybackEvents {
    public final VideoPlayPresenter presenter;

    public VideoPlaybackEvents(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    public void play() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] play video");
        // Without an executor the request goes nowhere; the message is built only when there is
        // someone to receive it.
        if (presenter.flowExecutor != null) {
            com.vallania.sdk.flow.model.EventMessage message = new com.vallania.sdk.flow.model.EventMessage();
            message.type = "video_start";
            message.params.put("config", presenter.config);
            message.params.put("pause_type", PauseType.Other);
            presenter.flowExecutor.execute(message);
        }
    }

    public void pause() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] pause video ");
        if (presenter.flowExecutor != null) {
            com.vallania.sdk.flow.model.EventMessage message = new com.vallania.sdk.flow.model.EventMessage();
            message.type = "video_pause";
            message.params.put("config", presenter.config);
            message.params.put("pause_type", PauseType.Other);
            presenter.flowExecutor.execute(message);
        }
    }
}
