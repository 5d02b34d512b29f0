/*
 * Starts a full-screen templated video ad from the flow context. It reads the activity, broadcast
 * id and ad response, registers itself as the activity's view component, wraps the activity in a
 * video container and hands everything to a presenter that it then starts. Any setup failure is
 * logged and mapped to an error code by its message text. It is then reported, and the activity is
 * finished or the ad is closed. Back presses go to the presenter once it exists.
 */
package com.vallania.sdk.flow.components;

import android.app.Activity;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ErrorReporter;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ComponentHelper;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.AdTracker;

import org.json.JSONObject;

/**
 * TemplatePlayComponent
 * 职责:
 * 1. 作为引擎组件入口
 * 2. 获取 Activity
 * 3. 初始化 UI 容器 (FullScreenVideoContainer)
 * 4. 初始化MVP (VideoPlayPresenter)
 * 5. 返回键处理 (onBackPressed)
 */
@SceneComponent("template_play")
public class TemplatePlayComponent extends BaseViewComponent {
    
    /**
     * Assigned only after the container is built, so it stays null if start fails earlier;
     * onBackPressed then returns false.
     */
    public VideoPlayPresenter presenter;
    public AdActivity activity;

    public TemplatePlayComponent() {
    }

    @Override
    public final void start(FlowContext componentContext, FlowExecutor executor, JSONObject config) {
        try {
            // With no context there is nothing for ErrorReporter to report against, so the failure
            // is tracked by component name and the ad is closed directly.
            if (componentContext == null) {
                AdTracker.trackError("TemplatePlayComponent");
                ComponentHelper.closeAd();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] component context is null, return!");
                return;
            }
            // Timing mark before setup, paired with the mark taken once the presenter is built.
            VallaniaLog.logDuration(55);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] start (Refactored with MVP)");

            this.config = config;
            // 2. 获取 Activity 和 AdResponse
            this.activity = (AdActivity) componentContext.get("activity");
            if (this.activity == null) {
                // The catch block below matches this exact text to choose
                // SHOW_FAILED_MISSING_ACTIVITY, so changing it changes the reported code.
                throw new Exception("AdActivity not found or already destroyed");
            }
            long broadcastId = (long) componentContext.get("broadcast_id");
            // Set before the ad response is checked, so the activity already references this
            // component if start fails afterwards.
            this.activity.viewComponent = this;
            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                // Matched by text in the catch block to choose SHOW_FAILED_AD_INVALID.
                throw new Exception("adResponse is null");
            }

            FullScreenVideoContainer container = new FullScreenVideoContainer(activity);

            // 4. 初始化MVP Presenter并驱动
            presenter = new VideoPlayPresenter(container, componentContext, adResponse, executor, config, broadcastId);
            VallaniaLog.logDuration(56);
            // Exceptions thrown while the presenter starts land in the catch block and are
            // reported with the default code unless their message matches one of the two cases.
            presenter.start();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] Initialized successfully with MVP architecture");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to play template", e);
            try {
                String errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                // An exception without a message is described by its class name and gets the
                // default code.
                if (errorMessage != null) {
                    // Default code; for example, a ClassCastException from the context casts
                    // matches neither case and keeps it.
                    int code = ComponentError.SHOW_FAILED_INTERNAL_ERROR;
                    switch (errorMessage) {
                        case "AdActivity not found or already destroyed":
                            code = ComponentError.SHOW_FAILED_MISSING_ACTIVITY;
                            break;
                        case "adResponse is null":
                            code = ComponentError.SHOW_FAILED_AD_INVALID;
                            break;
                    }
                    ErrorReporter.report(componentContext, code, errorMessage);
                    // A live activity is finished to end the ad; if it was never obtained or is
                    // already finishing, the ad is closed through ComponentHelper instead.
                    if (activity !=null && !activity.isFinishing()) {
                        ((Activity) activity).finish();
                    } else {
                        ComponentHelper.closeAd();
                    }
                }
            } catch (Exception ex) {
                // Failures while reporting are only tracked, so start does not throw from here.
                AdTracker.trackError(componentContext, ex.getMessage());
            }
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Returns false while no presenter exists, leaving the back press unhandled by this
        // component.
        return presenter != null && presenter.handleBackPressed();
    }
}
