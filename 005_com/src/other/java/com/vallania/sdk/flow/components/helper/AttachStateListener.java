/*
 * Links the anchor view's window attachment to a VideoVisibilityTracker. On attach it hooks the
 * tracker's scroll listener into the view tree and schedules a visibility check. On detach it
 * pauses a video the tracker marks as playing: it clears the shared playing flag and sends a
 * video_pause request through the owner's main-thread callback, then unhooks the scroll listener.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.components.video.PlayVideoCommand;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final VideoVisibilityTracker presenter;

    public AttachStateListener(VideoVisibilityTracker videoVisibilityTracker) {
        presenter = videoVisibilityTracker;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Registering before scheduling means later scroll changes also trigger checks, while the
        // scheduled check covers a view that becomes visible without any scroll.
        presenter.addScrollListener(v);
        presenter.scheduleVisibilityCheck();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        VideoVisibilityTracker videoVisibilityTracker = presenter;
        try {
            PlayVideoCommand playVideoCommand = videoVisibilityTracker.player;
            if (playVideoCommand != null) {
                // Only a tracker that believes the video is playing sends a pause, so repeated
                // detaches do not send duplicate requests.
                if (videoVisibilityTracker.playing) {
                    videoVisibilityTracker.playing = false;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] pause video ");
                    MainThreadCallback callback = playVideoCommand.owner.callback;
                    if (callback != null) {
                        ApiRequest request = new ApiRequest();
                        request.action = "video_pause";
                        request.params.put("config", playVideoCommand.owner.config);
                        request.params.put("pause_type", PauseType.Other);
                        callback.handle(request);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Runs outside the try, so the scroll listener is removed even if sending the pause
        // throws.
        videoVisibilityTracker.removeScrollListener(v);
    }
}
