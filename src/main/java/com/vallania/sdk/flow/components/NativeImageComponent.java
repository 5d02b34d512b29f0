/*
 * Builds the native image ad view during the load phase. It registers itself in the context as
 * "native_component" and requires an app context and a "show_ad" ad response. It creates a
 * NativeImageContainer and a NativeImagePresenter, attaches the container's root view to a
 * MediaView taken from the context if one is there, renders, and then signals completion. Failures
 * go to ComponentErrorHandler rather than to the callback, and a MissingMediaViewException gets
 * its own error code. destroy clears the click record, destroys the container and tracks the
 * destroy reason.
 */
package com.vallania.sdk.flow.components;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.ads.nativead.MediaView;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.NativeTrackerHelper;
import com.vallania.sdk.flow.components.nativead.MissingMediaViewException;
import com.vallania.sdk.flow.components.nativead.NativeImageContainer;
import com.vallania.sdk.flow.components.nativead.NativeImagePresenter;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;

import org.json.JSONObject;

/**
 * Native Image Component
 * 在 load 阶段创建原生图文对象
 */
@SceneComponent("native_image")
public class NativeImageComponent extends NativeBaseComponent {
    /**
     * Set in execute; destroy reads its adResponse and container.
     */
    public NativeImagePresenter presenter;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback callback, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] Creating native view for load phase");
            // A null context is tracked and logged, then the method returns without calling the
            // callback or the error handler.
            if (context == null) {
                TrackHelper.trackComponentContextNull("NativeImageComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] context is null, return!");
                return;
            }
            // Kept on the inherited field so that destroy can pass the context to the destroy
            // tracking.
            componentContext = context;
            // Registered before any validation, so the entry is present even when a later step
            // fails.
            context.put("native_component", this);
            if (AppContextHolder.getInstance().getContext() == null) {
                throw new Exception("App context is null");
            }

            // The media view is optional here; a missing entry just skips the attachment step
            // below.
            MediaView mediaView = (MediaView) context.get("native_media_view");
            AdResponse adResponse = (AdResponse) context.get("show_ad");
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }

            NativeImageContainer container = new NativeImageContainer();
            // The presenter gets the flow callback and scene parameters together with the
            // container it drives.
            presenter = new NativeImagePresenter(container, componentContext, adResponse, callback, sceneParams);

            // 将 container 的视图添加到 MediaView 中
            if (mediaView != null) {
                mediaView.addView(container.rootView);
                // The entry is removed once its view is attached, so the media view is consumed a
                // single time.
                context.remove("native_media_view");
            }

            if (presenter != null) {
                presenter.render();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImageComponent] Native image created successfully");
            // Reached only when every step above finished without throwing.
            callback.onComplete();

        } catch (MissingMediaViewException e){
            // This handler sits before the general Exception one, so a missing media view gets
            // SHOW_FAILED_MISS_NATIVE_VIEW. The error goes to the handler, not to the callback.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute NativeImageComponent missMediaView", e);
            if (context != null) {
                ComponentErrorHandler.handleError(context, ComponentError.create(ComponentError.SHOW_FAILED_MISS_NATIVE_VIEW));
            }
        }
        catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute NativeImageComponent", e);
            if (context != null) {
                // Other failures are reported as SHOW_FAILED_INTERNAL_ERROR with the exception
                // message appended.
                ComponentErrorHandler.handleError(context, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "NativeImageComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void destroy(String reason) {
        try {
            if (presenter != null) {
                // The click record for this ad response is cleared before the container is
                // destroyed.
                AdViewHelper.clearClickRecord(presenter.adResponse);
                // The inner try keeps a container failure from skipping the log line and the
                // destroy tracking.
                try {
                    presenter.container.destroy();
                } catch (Exception containerEx) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            VideoLogFormatter.format("    >> [NativeImagePresenter] destroy Failed: ", containerEx));
                }
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeImagePresenter] Destroyed");
            }
            // Runs even when presenter is null, so every destroy call is tracked with its reason.
            NativeTrackerHelper.trackNativeDestroy(componentContext, reason);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [NativeImageComponent] destroy Failed: ", e));
        }
    }
}
