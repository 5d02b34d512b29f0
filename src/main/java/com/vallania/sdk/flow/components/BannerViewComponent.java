/*
 * Builds a banner ad on a host view. execute takes the VisibilityTrackingView and the AdResponse
 * out of the ComponentContext, builds a BannerViewContainer and a BannerPresenter over it,
 * attaches the container's root view to the host, starts loading and then calls
 * executor.onSuccess. Any exception after the null-context check goes to
 * ComponentErrorHandler.notifyError as SHOW_FAILED_INTERNAL_ERROR, and the executor is not called.
 * destroyView releases the objects that execute stored in the fields, then ends the OMSDK session
 * and records a destroy event.
 */
package com.vallania.sdk.flow.components;

import android.view.ViewGroup;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.BannerPresenter;
import com.vallania.sdk.flow.components.banner.BannerViewContainer;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.components.helper.BannerTrackerHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

/**
 * BannerView component - encapsulates banner ad rendering logic
 */
@SceneComponent("banner_view")
public class BannerViewComponent extends BannerBaseComponent {

    /**
     * Set by execute and read by destroyView. They stay null if execute throws before creating
     * them, which the null checks in destroyView allow.
     */
    public BannerViewContainer bannerContainer;
    public BannerPresenter bannerView;
    public AdResponse adResponse;
    public JSONObject extras;

    @Override
    public final void execute(ComponentContext context, MainThreadCallback executor, JSONObject sceneParams) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewComponent] Creating banner view for load phase");
            // Without a context an error cannot be reported, so this returns without calling the
            // executor.
            if (context == null) {
                TrackHelper.trackComponentContextNull("BannerViewComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewComponent] context is null, return!");
                return;
            }
            this.context = context;
            // This check runs before the host view is removed, so a failure here leaves
            // banner_content_view in the context.
            if (AppContextHolder.getInstance().getContext() == null) {
                throw new Exception("App context is null");
            }
            Object contentView = context.get("banner_content_view");
            if (!(contentView instanceof VisibilityTrackingView)) {
                throw new Exception("Banner Content View is not VisibilityTrackingView");
            }
            // The entry is removed once it has been taken, so running this again on the same
            // context fails the type check above.
            context.remove("banner_content_view");
            VisibilityTrackingView visibilityTrackingView = (VisibilityTrackingView) contentView;
            // The same object as a ViewGroup, used only to attach the container's root view.
            ViewGroup contentContainer = visibilityTrackingView;
            // Tags the host view with this component.
            visibilityTrackingView.setDravivanTag(this);

            // Get AdResponse from context
            this.adResponse = (AdResponse) context.get("show_ad");
            // By this point the host view has already been removed and tagged, so a missing ad
            // leaves it tagged with no banner inside.
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }

            // sceneParams is passed to the presenter as is and may be null.
            extras = sceneParams;
            bannerContainer = new BannerViewContainer();
            // 💥 埋点：Banner容器创建
            BannerTrackerHelper.trackBannerContainerCreate(adResponse, this.context);

            // The presenter takes the container, so the container must be created first.
            bannerView = new BannerPresenter(bannerContainer, this.context, adResponse, executor, extras);

            // The root view is attached before loading starts, so the presenter renders into a
            // view that is already on screen.
            contentContainer.addView(bannerContainer.rootView);
            if (bannerView != null) {
                bannerView.startLoading();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewComponent] Banner view created successfully");
            // This is reached only when every step above returned without throwing.
            executor.onSuccess();

        } catch (Exception e) {
            // A null exception message becomes the text "null" in the error message.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute BannerViewComponent", e);
            // The context can only be null here if the first log call threw before the null check.
            // In that case the error is only logged.
            if (context != null) {
                ComponentError error = ComponentError.createCustomInternalMsg(
                        ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                        "BannerViewComponent failed: " + e.getMessage()
                );
                ComponentErrorHandler.notifyError(context, error);
            }
        }
    }


    @Override
    public final void destroyView(String dismissType) {
        try {
            // The presenter is released before the container it was built on, then the OMSDK
            // session. An exception in any step skips the later steps, including the destroy
            // event.
            if (bannerView != null) {
                bannerView.destroy();
            }
            if (bannerContainer != null) {
                bannerContainer.destroy();
            }

            // The inherited context stays null when execute returned early on a null context.
            if (context != null) {
                OmsdkUtils.destroyOmSession(context);
            }
            // 💥 埋点：Banner销毁
            BannerTrackerHelper.trackBannerDestroy(this.context, dismissType);
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the caller cannot tell that
            // destroyView failed.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BannerViewComponent] trackBannerContainerCreateSuccess Failed: ", e));
        }
    }
}
