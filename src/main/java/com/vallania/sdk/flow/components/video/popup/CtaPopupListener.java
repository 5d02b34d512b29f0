/*
 * Routes one overlay's user outcomes back to its controller. Confirming resumes playback, records
 * the click coordinates and a "double_confirm_click" event, then performs the stored click action.
 * Dismissing outside only resumes playback.
 */
package com.vallania.sdk.flow.components.video.popup;

import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.components.video.CtaPopupController;
import com.vallania.sdk.flow.components.video.VideoEventHandler;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class CtaPopupListener implements PopupEventListener {

    public final CtaInstallPopupOverlay overlay;
    public final CtaInstallPopupController controller;

    public CtaPopupListener(CtaInstallPopupController ctaInstallPopupController, CtaInstallPopupOverlay ctaInstallPopupOverlay) {
        this.controller = ctaInstallPopupController;
        this.overlay = ctaInstallPopupOverlay;
    }

    @Override
    public final void onDoubleConfirm(float clickX, float clickY) {
        CtaPopupController presenter = this.controller.presenter;
        // Playback resumes before the click action runs; coordinates are saved and the event
        // tracked only while a presenter exists.
        if (presenter != null) {
            presenter.resumeFromCtaPopup(this.overlay.popupView, true);
            CtaPopupController current = this.controller.presenter;
            TouchHelper.saveClickCoordinates(current.presenter.componentContext, clickX, clickY);
            TrackManager.getInstance().track(new TrackEventData(current.presenter.componentContext, "double_confirm_click"));
        }
        Runnable pending = this.controller.pendingClick;
        // Cleared before running, so a repeated confirmation cannot fire the action twice.
        this.controller.pendingClick = null;
        if (pending != null) {
            pending.run();
            return;
        }
        // Without a stored action, the fallback template click uses -1 for both coordinates rather
        // than the confirmation coordinates.
        VideoEventHandler videoEventHandler = this.controller.eventHandler;
        if (videoEventHandler != null) {
            videoEventHandler.onTemplateClick(-1f, -1f);
        }
    }

    @Override
    public final void onDismissByOutside() {
        CtaPopupController presenter = this.controller.presenter;
        if (presenter != null) {
            presenter.resumeFromCtaPopup(this.overlay.popupView, true);
        }
    }
}
