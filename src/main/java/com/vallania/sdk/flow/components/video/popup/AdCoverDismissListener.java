/*
 * Handles the exit-confirm dialog closing. It clears the presenter's busy flag and lets the video
 * presenter resume playback once no exit dialog still holds it paused. It then tells the web
 * layer, through the hybrid bridge, that the ad cover is hidden.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.content.DialogInterface;

import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeBinding;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;

/**
 * 弹窗消失监听器，分发 onHiddenAdcover 给 H5 hybrid bridge。
 */
public final class AdCoverDismissListener implements DialogInterface.OnDismissListener {

    public final ExitConfirmDialogPresenter presenter;

    public AdCoverDismissListener(ExitConfirmDialogPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared before any null check, so the presenter stops being marked in progress even with
        // no video component attached.
        presenter.inProgress = false;
        if (presenter.videoComponent != null) {
            // 弹窗消失后减少暂停计数，满足条件时恢复视频播放
            VideoPlayPresenter vp = presenter.videoComponent.presenter;
            if (!vp.webOnly) {
                // Clamped at zero so an extra dismiss cannot drive the count negative. With two
                // dialogs open the count goes from 2 to 1, and resuming needs it to reach 0.
                vp.exitDialogCount = Math.max(0, vp.exitDialogCount - 1);
                if (vp.exitDialogPending) {
                    // The pending flag is cleared on this dismiss whether or not the checks below
                    // let playback resume.
                    vp.exitDialogPending = false;
                    BaseVideoView videoView = vp.videoView;
                    if (!vp.webOnly && videoView != null && !vp.skipPause && vp.exitDialogCount <= 0) {
                        videoView.setPauseType(PauseType.Normal);
                        videoView.start();
                    }
                }
            }
            // 通过 hybrid bridge 分发 onHiddenAdcover
            VideoHybridBridge bridge = presenter.videoComponent.presenter.hybridBridge;
            if (bridge != null) {
                BridgeBinding tracker = bridge.progressTracker;
                if (tracker != null) {
                    java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
                    data.put("type", com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridActionNames.actionName(
                            2));
                    // Sent even in webOnly mode, with the same type value that AdCoverShowListener
                    // sends.
                    tracker.sendEvent("onHiddenAdcover", data);
                }
            }
        }
    }
}
