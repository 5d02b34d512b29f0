/*
 * Runs the "template_banner" scene inside the AdActivity that ShowAdComponent launched, reading
 * "activity", "broadcast_id" and "show_ad" from the shared context. It builds a
 * FullscreenBannerContainer and a BannerPresenter2 that owns loading and the flow callback. It
 * also registers itself as the Activity's viewComponent and as a lifecycle listener. Later
 * callbacks forward resume, pause, orientation change and destroy to the presenter or its
 * AdViewController, and isReady decides whether the ad may be left.
 */
package com.vallania.sdk.flow.components;

import android.content.res.Configuration;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AdErrorHandler;
import com.vallania.sdk.base.common.view.AdViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.banner.BannerPresenter2;
import com.vallania.sdk.flow.components.banner.FullscreenBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.CallbackWrapper;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

@SceneComponent("template_banner")
public class TemplateBannerComponent extends BaseViewComponent implements AdActivityLifecycleReceiver.Listener {
    /**
     * Created in start and nulled in onDestroyed; every other callback does nothing while it is
     * null.
     */
    public BannerPresenter2 bannerPresenter;
    /**
     * Null when the context has no "activity" entry, in which case start fails with the
     * missing-activity error.
     */
    public AdActivity adActivity;

    /**
     * Wires the presenter and starts loading. The two missing-dependency cases throw exceptions
     * with fixed messages so that the catch can map them to specific error codes.
     */
    @Override
    public final void start(ComponentContext componentContext, CallbackWrapper executor, JSONObject sceneJson) {
        try {
            // With no context nothing can be reported, so the method only tracks and returns.
            if (componentContext == null) {
                TrackHelper.trackComponentContextNull("TemplateBannerComponent");
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ShowAdComponent] component context is null, return!");
                return;
            }
            VallaniaLog.logDuration(57);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] start (Refactored with MVP)");

            this.sceneJson = sceneJson;

            // Get dependencies from context
            this.adActivity = (AdActivity) componentContext.get("activity");
            // The unboxing cast throws NullPointerException when "broadcast_id" is absent; the
            // catch then reports it as an internal error.
            final long broadcastIdentifier = (long) componentContext.get("broadcast_id");
            if (adActivity != null) {
                // Register component for lifecycle events
                adActivity.viewComponent = this;

                final AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
                if(adResponse != null) {
                    FullscreenBannerContainer container = new FullscreenBannerContainer(adActivity, componentContext,broadcastIdentifier);
                    // A receiver is created only if the container has none, and it is tied to the
                    // same broadcast id, with this component as the listener.
                    if(container.lifecycleReceiver == null && adActivity != null) {
                        AdActivityLifecycleReceiver receiver = new AdActivityLifecycleReceiver(broadcastIdentifier, this);
                        container.lifecycleReceiver = receiver;
                        receiver.register(receiver, adActivity.getApplicationContext());
                    }
                    // The presenter keeps the flow callback; isReady later completes it through
                    // presenter.executor.
                    this.bannerPresenter = new BannerPresenter2( container,  componentContext, adResponse, executor,sceneJson);
                    // Track render timing - about to show
                    VallaniaLog.logDuration(58);
                    bannerPresenter.startLoading();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Initialized successfully with MVP architecture");
                } else {
                    throw new Exception("adResponse is null");
                }
            } else {
                throw new Exception("AdActivity not found or already destroyed");
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to load template banner", e);
            try {
                // 根据错误信息判断错误码
                // An exception with a null message is reported under its description instead.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                if (msg != null) {
                    int errorCode;
                    // Only the exact messages thrown above get specific codes; anything else,
                    // including a cast or unboxing failure, becomes SHOW_FAILED_INTERNAL_ERROR.
                    switch (msg) {
                        case "adResponse is null":
                            errorCode = ComponentError.SHOW_FAILED_AD_INVALID;
                            break;
                        case "AdActivity not found or already destroyed":
                            errorCode = ComponentError.SHOW_FAILED_MISSING_ACTIVITY;
                            break;
                        default:
                            errorCode = ComponentError.SHOW_FAILED_INTERNAL_ERROR;
                            break;
                    }
                    AdErrorHandler.handleError(componentContext, errorCode, msg);
                    if (adActivity != null && !adActivity.isFinishing()) {
                        this.adActivity.finish();
                    }
                }
            } catch (Exception ignored) {
            }
            // The flow callback always receives SHOW_FAILED_INTERNAL_ERROR. For example, a missing
            // Activity sends SHOW_FAILED_MISSING_ACTIVITY to the error handler but the
            // internal-error code here.
            handleResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR,
                            "TemplateBannerComponent failed to load " + e.getMessage()),
                    componentContext);
        }
    }

    /**
     * Returns false until the presenter shows its close button. Once it has, it tracks a
     * back_press close, completes the flow and returns true. It also returns true when there is no
     * presenter, and false if any step throws.
     */
    @Override
    public final boolean isReady() {
        final BannerPresenter2 presenter = bannerPresenter;
        if (presenter != null) {
            try {
                if (!presenter.closeButtonShown) {
                    return false;
                }
                TrackManager.getInstance().trackEvent(
                        new TrackEventData(presenter.context, "close")
                                .putExtra("close_type", "back_press")
                                .putExtra("is_rewarded", false)
                );
                CallbackWrapper executor = presenter.executor;
                if (executor != null) executor.onComplete();
                return true;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerPresenter] handleBackPressed Failed: ", e));
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onStarted() {

    }

    @Override
    public final void onCreated() {

    }

    @Override
    public final void onResumed() {
        // On resume the current view controller gets release(), and on pause it gets close();
        // without a controller nothing happens.
        final BannerPresenter2 presenter = bannerPresenter;

        if (presenter != null) {
            final AdViewController adView = presenter.adViewController;
            if (adView != null) {
                adView.release();
            }
        }
    }

    @Override
    public final void onPaused() {
        final BannerPresenter2 presenter = bannerPresenter;
        if (presenter != null) {
            final AdViewController adView = presenter.adViewController;
            if (adView != null) {
                adView.close();
            }
        }
    }

    @Override
    public final void onStopped() {

    }

    @Override
    public final void onDestroyed() {
        try {
            // Nulling the presenter after destroy makes later callbacks no-ops and lets isReady
            // return true.
            BannerPresenter2 presenter = this.bannerPresenter;
            if (presenter != null) {
                presenter.destroy();
                this.bannerPresenter = null;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] Component destroyed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TemplateBannerComponent] onDestroyed Failed: ", e));
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        final BannerPresenter2 presenter = bannerPresenter;

        if (presenter != null) {
            try {
                // Acts only when the orientation really changes: going from portrait to landscape
                // releases the view and stores the new value, so a repeat event with the same
                // orientation does nothing.
                if (presenter.orientation != newConfig.orientation) {
                    AdViewController adView = presenter.adViewController;
                    if (adView != null) {
                        adView.release();
                    }
                    presenter.orientation = newConfig.orientation;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerPresenter] onConfigurationChanged Failed: ", e));
            }
        }
    }
}
