package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.VideoFirstFrameCallback;
import com.vallania.sdk.base.common.video.view.VideoView;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

public final class VideoFirstFrameListener implements VideoFirstFrameCallback {
    public final VideoPlayPresenter presenter;

    public VideoFirstFrameListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onFirstFrame(VideoView videoView) {
        // A null videoView throws at getDuration and is logged, so nothing is reported.
        try {
            // Reports progress 0 on every first-frame callback, regardless of impStandard.
            TrackEvent trackEvent = new TrackEvent(presenter.flowContext, "video_progress")
                    .addParam("progress", 0)
                    .addExtra("actual_video_duration", videoView.getDuration())
                    .addExtra("watch_duration", presenter.watchDuration);
            TrackManager.getInstance().track(trackEvent);

            // impStandard=1: 第一帧时派发 first_frame 事件
            if (presenter.impStandard == 1 && presenter.executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] callback by onFirstFrame!");
                ComponentExecutor executor = presenter.executor;
                ComponentEvent event = new ComponentEvent();
                event.type = "first_frame";
                event.data.put("config", presenter.params);
                // first_frame is dispatched before the standard is tracked. With any other
                // impStandard, or with no executor, neither happens.
                executor.dispatch(event);
                presenter.trackImpStandard(presenter.impStandard);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onFirstFrame Failed: ", e));
        }
    }
}
