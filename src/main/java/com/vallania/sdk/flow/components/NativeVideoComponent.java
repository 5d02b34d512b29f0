/*
 * Loads a native video ad into a scene and tears it down later. loadVideo takes the media view and
 * the ad response out of the shared ComponentContext. It builds a video container and a
 * VideoPlayPresenter, attaches the player view, starts playback and then fires the callback. Any
 * failure is turned into a component error report. destroy reads the adResponse, videoController
 * and componentContext fields that loadVideo set. So it should run after a load, and those fields
 * stay null if loading stopped early.
 */
package com.vallania.sdk.flow.components;

import android.view.ViewGroup;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.NativeTrackerHelper;
import com.vallania.sdk.flow.components.video.NativeVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;

import org.json.JSONObject;

@SceneComponent("native_video")
public class NativeVideoComponent extends NativeBaseComponent {


    /**
     * Set by loadVideo from the "show_ad" context entry and read by destroy to clear the click
     * record.
     */
    public AdResponse adResponse;
    public VideoPlayPresenter videoController;

    @Override
    public final void loadVideo(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] Creating video native for load phase");

            // With no context, nothing can be stored or reported, so this returns without calling
            // the callback and without an error report.
            if (context == null) {
                TrackHelper.trackComponentContextNull("NativeVideoComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] context is null, return!");
                return;
            }

            // Kept so destroy can pass the same context to destroy tracking.
            this.componentContext = context;


            // Store component reference in context
            context.put("native_component", this);

            // Get the MediaView for video display
            if (AppContextHolder.getInstance().getAppContext() != null) {
                ViewGroup videoContainer = (MediaView) context.get("native_media_view");
                // The media view is taken out of the context after reading, so a later load on the
                // same context gets null here.
                context.remove("native_media_view");
                adResponse = (AdResponse) context.get("show_ad");
                if (adResponse != null) {
                    NativeVideoContainer adVideoView = new NativeVideoContainer();
                    videoController = new VideoPlayPresenter(adVideoView, context, adResponse, callback, sceneParams, 0L);

                    // Set up video for load phase
                    if (videoContainer != null) {
                        // Without a media view, the player is still created and started, just
                        // never attached to a parent view.
                        videoContainer.addView(adVideoView.adView);
                    }
                    if (videoController != null) {
                        videoController.play();
                    }
                    // Reached only on success; failures go to the catch block instead, so the
                    // callback never fires for them.
                    callback.callback();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] Video native view created successfully");
                } else {
                    // Thrown so the shared catch below reports the message as a show-failed
                    // internal error.
                    throw new Exception("AdResponse not found in context");
                }
            } else {
                throw new Exception("App context is null");
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute NativeVideoComponent", e);
            if (context != null) {
                ComponentErrorHandler.reportError(context,
                        ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "NativeVideoComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String reason) {
        // Runs outside the try, so an exception here is not caught by the logging below.
        AdViewHelper.clearClickRecord(adResponse);
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeVideoComponent] destroy");
            if (videoController != null) {
                videoController.destroy();
            }
            // Skipped if destroying the presenter throws, since control jumps straight to the
            // catch.
            NativeTrackerHelper.trackNativeDestroy(componentContext, reason);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeVideoComponent] destroy Failed: ", e));
        }
    }

}
