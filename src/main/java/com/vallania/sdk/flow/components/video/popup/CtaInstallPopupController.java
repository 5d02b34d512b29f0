/*
 * Decides whether an ad click goes straight through or first shows an install confirmation popup,
 * and keeps that popup in step with the player. init reads whether the current orientation's style
 * declares "cta_pop". show stores the click action, opens a CtaInstallPopupOverlay and pauses the
 * presenter, or runs the action at once when no popup can be shown. CtaPopupListener later runs
 * the stored action on confirmation. dismissForExit and release tear the popup down. The fields
 * are public because the listener reads and clears them directly.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.CtaPopupController;
import com.vallania.sdk.flow.components.video.VideoEventHandler;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

import java.util.Collections;
import java.util.Map;

public final class CtaInstallPopupController {

    public Activity activity;

    public FullscreenContainerInitConfig config;

    public VideoEventHandler eventHandler;
    public CtaPopupController presenter;

    public CtaInstallPopupOverlay overlay;

    /**
     * The click action waiting on the popup; it is cleared before running so it runs at most once
     * per show.
     */
    public Runnable pendingClick;

    /**
     * True when the style map for the chosen orientation contains the "cta_pop" key; set by init.
     */
    public boolean ctaPopEnabled;

    public final void init(AdActivity adActivity, FullscreenContainerInitConfig fullscreenContainerInitConfig) {
        this.activity = adActivity;
        this.config = fullscreenContainerInitConfig;
        boolean enabled = false;
        try {
            TemplateStyle templateStyle = fullscreenContainerInitConfig.ctaStyle;
            if (templateStyle != null) {
                // A width value of 2 selects the landscape styles; any other value selects
                // portrait.
                Orientation orientation = fullscreenContainerInitConfig.width == 2 ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                Map map = (Map) templateStyle.orientationStyles.get(orientation);
                // A missing orientation entry counts as no popup rather than failing.
                if (map == null) {
                    map = Collections.emptyMap();
                }
                enabled = map.containsKey("cta_pop");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                VideoLogFormatter.format("    >> [CtaInstallPopupController] resolveCtaPopEnabled Failed: ", e));
        }
        this.ctaPopEnabled = enabled;
    }

    public final void show(float clickX, float clickY, Runnable runnable) {
        // Stored before any checks, so each exit path below can decide whether to run or discard
        // it.
        this.pendingClick = runnable;
        try {
            if (this.activity != null) {
                if (!this.activity.isFinishing()) {
                    // Without a config there is nothing to show, so the click proceeds at once:
                    // the stored action if there is one, otherwise a template click with -1
                    // coordinates.
                    if (this.config == null) {
                        Runnable pending = this.pendingClick;
                        this.pendingClick = null;
                        if (pending != null) {
                            pending.run();
                            return;
                        }
                        VideoEventHandler videoEventHandler = this.eventHandler;
                        if (videoEventHandler != null) {
                            videoEventHandler.onTemplateClick(-1.0f, -1.0f);
                        }
                    } else if (this.overlay == null || !this.overlay.isShowing()) {
                        this.overlay = new CtaInstallPopupOverlay();
                        // On success the player pauses with the popup view, and the action waits
                        // for the listener.
                        if (this.overlay.show(this.activity, this.config.ctaPopConfig, clickX, clickY, new CtaPopupListener(this, this.overlay))) {
                            CtaPopupController currentPresenter = this.presenter;
                            if (currentPresenter != null) {
                                currentPresenter.pauseForCtaPopup(this.overlay.popupView);
                                return;
                            }
                            return;
                        }
                        // When the overlay does not show, it is dropped and the click proceeds as
                        // if no popup existed.
                        this.overlay = null;
                        Runnable pending = this.pendingClick;
                        this.pendingClick = null;
                        if (pending != null) {
                            pending.run();
                            return;
                        }
                        VideoEventHandler videoEventHandler = this.eventHandler;
                        if (videoEventHandler != null) {
                            videoEventHandler.onTemplateClick(-1.0f, -1.0f);
                        }
                    }
                    return;
                }
            }
            // Reached only when the activity is null or finishing; the action is discarded without
            // running.
            this.pendingClick = null;
        } catch (Exception e) {
            this.pendingClick = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                VideoLogFormatter.format("    >> [CtaInstallPopupController] show Failed: ", e));
        }
    }

    /**
     * Closes a visible popup without listener callbacks and resumes the presenter with false,
     * whereas listener-driven resumes pass true. The stored action is left in place.
     */
    public final void dismissForExit() {
        try {
            if (this.overlay != null && this.overlay.isShowing()) {
                FrameLayout frameLayout = this.overlay.popupView;
                this.overlay.dismissSilently();
                if (this.presenter != null) {
                    this.presenter.resumeFromCtaPopup(frameLayout, false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                VideoLogFormatter.format("    >> [CtaInstallPopupController] dismissForExit Failed: ", e));
        }
    }

    /**
     * Drops every reference so the controller no longer holds the activity; a later show discards
     * its action because the activity is null.
     */
    public final void release() {
        try {
            if (this.overlay != null) {
                this.overlay.release();
                this.overlay = null;
            }
            this.activity = null;
            this.config = null;
            this.eventHandler = null;
            this.presenter = null;
            this.pendingClick = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                VideoLogFormatter.format("    >> [CtaInstallPopupController] release Failed: ", e));
        }
    }
}
