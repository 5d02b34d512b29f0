/*
 * Builds a video banner during the load phase. load takes the VisibilityTrackingView and
 * AdResponse stored in the shared ComponentContext, wraps them in a BannerVideoContainer and a
 * VideoPlayPresenter, attaches the container's root view and starts playback. loadContent then
 * tears down the same objects: presenter first, then container, then OMSDK state, and finally it
 * sends a destroy tracking event. The container and presenter fields are the state the two methods
 * share, so load has to run first for there to be anything to release.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.components.helper.BannerTrackerHelper;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

/**
 * Banner Video Component
 *
 * This component creates banner video views in the load phase, using a
 * VideoPlayPresenter and a BannerVideoContainer.
 */
@SceneComponent("banner_video")
public class BannerVideoComponent extends BannerBaseComponent {

    /**
     * Set in load and read by loadContent; they stay null if load throws before building them,
     * which is why every teardown step checks for null.
     */
    public BannerVideoContainer videoContainer;
    public VideoPlayPresenter videoPresenter;

    /**
     * Assigned before its null check, so after a failed load this field can still hold null.
     */
    public AdResponse adResponse;

    @Override
    public final void load(ComponentContext context, CallbackWrapper callback, JSONObject extras) {
        // Every failure below ends in one onShowError dispatch from the catch block; the
        // CallbackWrapper is never told about the failure.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] Creating video banner for load phase");

            if (context == null) {
                throw new Exception("ComponentContext is null");
            }
            // Stored before the remaining checks so that loadContent and tracking can still reach
            // the context if a later step throws.
            this.context = context;

            Context appContext = AppContextHolder.getInstance().getContext();
            if (appContext == null) {
                throw new Exception("App context is null");
            }

            // instanceof also rejects null, so a missing key and a value of the wrong type both
            // raise the same exception.
            Object bannerContentView = context.get("banner_content_view");
            if (!(bannerContentView instanceof VisibilityTrackingView)) {
                throw new Exception("Banner Content View is not VisibilityTrackingView");
            }
            // The key is removed once it is read, so this component consumes the content view; a
            // second load on the same context would fail the check above.
            context.remove("banner_content_view");
            VisibilityTrackingView bannerContentVideoView = (VisibilityTrackingView) bannerContentView;
            bannerContentVideoView.setDravivanTag(this);

            // The cast runs before the null check, so a value of another type throws
            // ClassCastException, which the catch block reports the same way.
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            this.adResponse = adResponse;
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }

            // Create video banner container
            videoContainer = new BannerVideoContainer(context);
            // Creation is tracked before the presenter is built, so the event is sent even if
            // presenter setup throws afterwards.
            BannerTrackerHelper.trackContainerCreate(this.adResponse, this.context);

            // Create video presenter
            videoPresenter = new VideoPlayPresenter(videoContainer, this.context, this.adResponse, callback, extras, 0L);
            
            // Add video container to banner view
            bannerContentVideoView.addView(videoContainer.rootView);

            // Start playback
            if (videoPresenter != null) {
                // Playback starts before onComplete, so the flow only hears that this step is done
                // after startPlay returns without throwing.
                videoPresenter.startPlay();
            }

            callback.onComplete();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] Video banner view created successfully");

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute BannerVideoComponent", e);
            // Dispatch error callback if context is available
            if (context != null && context.listener != null) {
                // The message carries the exception text; for example, a missing ad yields
                // "BannerVideoComponent failed: AdResponse not found in context".
                context.listener.dispatchCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "BannerVideoComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void loadContent(String reason) {
        // Teardown runs inside one try block, so an exception in any step skips the steps after it
        // and is only logged.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] destroy");
            
            // Release video presenter resources first
            if (videoPresenter != null) {
                // The presenter is released first, while the container it was built on is still
                // attached.
                videoPresenter.handleVideoRelease();
            }
            
            // Clean up container
            if (videoContainer != null) {
                videoContainer.detachView();
            }
            
            // Clean up OMSDK
            if (context != null) {
                OmsdkUtils.destroyOmsdk(context);
            }
            // Sent even when context is null, and the reason argument is forwarded unchanged.
            BannerTrackerHelper.trackDestroy(this.context, reason);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerVideoComponent] destroy Failed: ", e));
        }
    }
}
