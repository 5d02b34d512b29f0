/*
 * Tells the web layer, through the hybrid bridge, that the exit-confirm dialog's ad cover is now
 * visible. It sends onShowAdcover with the same type payload that AdCoverDismissListener sends
 * with onHiddenAdcover.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.content.DialogInterface;

import com.vallania.sdk.flow.components.video.template.hybrid.bridge.BridgeBinding;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;

/**
 * 弹窗显示监听器，分发 onShowAdcover 给 H5 hybrid bridge。
 */
public final class AdCoverShowListener implements DialogInterface.OnShowListener {

    public final ExitConfirmDialogPresenter presenter;

    public AdCoverShowListener(ExitConfirmDialogPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (presenter.videoComponent != null) {
            // Each link is optional: if the video component's bridge or its progress tracker is
            // missing, the show goes unreported.
            VideoHybridBridge bridge = presenter.videoComponent.presenter.hybridBridge;
            if (bridge != null) {
                BridgeBinding tracker = bridge.progressTracker;
                if (tracker != null) {
                    java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
                    data.put("type", com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridActionNames.actionName(
                            2));
                    tracker.sendEvent("onShowAdcover", data);
                }
            }
        }
    }
}
