package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.VideoProgressCallback;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ContextCleaner;

public final class VideoProgressListener implements VideoProgressCallback {
    public final VideoPlayPresenter presenter;

    public VideoProgressListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onPlayProgressChanged(long currentPosition, long duration) {
        // A zero or negative duration is skipped, which also keeps the percentage division from
        // dividing by zero.
        if (duration <= 0) return;
        try {
            ContextCleaner.onProgress(presenter.flowContext,
                    (float) currentPosition, (float) duration, presenter.muted);
            // Buckets progress into quarters; for example, 37,000 of 60,000 gives 61 percent and
            // bucket 50.
            int percent = (int) (currentPosition * 100L / duration);
            presenter.watchDuration = currentPosition;
            presenter.completionRate = (float) currentPosition / (float) duration;
            presenter.actualDuration = duration;

            int position = (percent / 25) * 25;
            // impressionCount holds the last reported bucket, so each bucket is reported at most
            // once and only while it rises. 100 is never reported here. A jump from below 25
            // straight to 75 reports only 75 and dispatches only thirdQuartile.
            if (position < 100 && position > presenter.impressionCount) {
                TrackEvent event = new TrackEvent(presenter.flowContext, "video_progress")
                        .addParam("progress", position)
                        .addExtra("actual_video_duration", duration)
                        .addExtra("watch_duration", presenter.watchDuration);
                TrackManager.getInstance().track(event);

                if (presenter.executor != null) {
                    if (position == 25) {
                        ComponentEvent videoEvent = new ComponentEvent();
                        videoEvent.type = "video_event";
                        videoEvent.data.put("config", presenter.params);
                        videoEvent.data.put("video_event", VideoEventType.firstQuartile);
                        presenter.executor.dispatch(videoEvent);
                    } else if (position == 50) {
                        ComponentEvent videoEvent = new ComponentEvent();
                        videoEvent.type = "video_event";
                        videoEvent.data.put("config", presenter.params);
                        videoEvent.data.put("video_event", VideoEventType.midpoint);
                        presenter.executor.dispatch(videoEvent);
                    } else if (position == 75) {
                        ComponentEvent videoEvent = new ComponentEvent();
                        videoEvent.type = "video_event";
                        videoEvent.data.put("config", presenter.params);
                        videoEvent.data.put("video_event", VideoEventType.thirdQuartile);
                        presenter.executor.dispatch(videoEvent);
                    }
                }
                // Updated even without an executor, so the tracking event is not repeated.
                presenter.impressionCount = position;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [VideoPlayPresenter] onPlayProgressChanged Failed: ", e));
        }
    }
}
