/*
 * Builds a static banner during the load phase. load pulls the VisibilityTrackingView and
 * AdResponse from the shared ComponentContext, builds a BannerContainer and a BannerPresenter2
 * with the load extras, attaches the container view and starts loading. loadContent reverses this:
 * it destroys the presenter, detaches the container, clears OMSDK state and tracks the destroy.
 * Fields filled in by load are what loadContent later releases.
 */
package com.vallania.sdk.flow.components;

import android.content.Context;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.BannerContainer;
import com.vallania.sdk.flow.components.banner.BannerPresenter2;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.components.helper.BannerTrackerHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.utils.OmsdkUtils;

import org.json.JSONObject;

@SceneComponent("banner_view")
public class BannerViewComponent extends BannerBaseComponent {

    /**
     * Holds the extras passed to load, so the presenter receives the same JSONObject.
     */
    public JSONObject viewParams;
    public BannerPresenter2 bannerPresenter;
    public BannerContainer bannerContainer;

    public AdResponse adResponse;


    @Override
    public final void load(ComponentContext context, CallbackWrapper callback, JSONObject extras) {
        // Any exception, including the ClassCastException from the AdResponse cast, is reported
        // through the context listener as onShowError and never through the callback.
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewComponent] Creating banner view for load phase");

            if (context == null) {
                throw new Exception("ComponentContext is null");
            }
            // Kept before the later checks so the error path and loadContent can use it after a
            // partial load.
            this.context = context;

            Context appContext = AppContextHolder.getInstance().getContext();
            if (appContext == null) {
                throw new Exception("App context is null");
            }

            Object bannerContentView = context.get("banner_content_view");
            if (!(bannerContentView instanceof VisibilityTrackingView)) {
                throw new Exception("Banner Content View is not VisibilityTrackingView");
            }
            // Removing the key makes the content view single-use for this context.
            context.remove("banner_content_view");
            VisibilityTrackingView bannerContentVIew = (VisibilityTrackingView) bannerContentView;
            bannerContentVIew.setDravivanTag(this);

            AdResponse adResponse = (AdResponse) context.get("show_ad");
            this.adResponse = adResponse;
            if (adResponse == null) {
                throw new Exception("AdResponse not found in context");
            }

            viewParams = extras;

            bannerContainer = new BannerContainer(context);
            // The creation event is tracked before the presenter exists, so it is recorded even if
            // presenter construction throws.
            BannerTrackerHelper.trackContainerCreate(this.adResponse, this.context);

            bannerPresenter = new BannerPresenter2(bannerContainer, this.context, this.adResponse, callback, viewParams);

            // Add banner container view to the banner content view
            bannerContentVIew.addView(bannerContainer.rootView);

            // Start loading
            if (bannerPresenter != null) {
                // If startLoading throws, the catch block reports the error and onComplete below
                // is never reached.
                bannerPresenter.startLoading();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewComponent] Banner view created successfully");
            // Reached only when every step above has succeeded.
            callback.onComplete();

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute BannerViewComponent", e);
            // Dispatch error callback if context is available
            if (context != null && context.listener != null) {
                context.listener.dispatchCallback("onShowError", ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "BannerViewComponent failed: " + e.getMessage()));
            }
        }
    }

    @Override
    public final void loadContent(String reason) {
        // Each step checks for null, so a component whose load stopped early can still be torn
        // down; the first exception skips the remaining steps.
        try {
            if (bannerPresenter != null) {
                bannerPresenter.destroy();
            }

            if (bannerContainer != null) {
                bannerContainer.detachView();
            }

            if (context != null) {
                OmsdkUtils.destroyOmsdk(context);
            }
            // Runs whether or not context is null and passes the caller's reason through
            // unchanged.
            BannerTrackerHelper.trackDestroy(this.context, reason);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerViewComponent] trackBannerContainerCreateSuccess Failed: ", e));
        }
    }
}
