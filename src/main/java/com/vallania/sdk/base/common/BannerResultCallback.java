/*
 * Takes the result of a banner recovery step and tries to show it. It looks up the banner content
 * view saved in the component context and copies that view into the recovered session's flow
 * context. It then asks the banner controller to show the session under the content key. When the
 * view is missing or showing throws, it reports a not-ready show failure through the controller.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.callbacks.AdCallback;

public final class BannerResultCallback implements ResultCallback {

    public final BannerAdController bannerController;
    public final ComponentContext adContext;
    /**
     * The callback is only checked for null and is never invoked here. It decides whether a
     * failure gets reported at all.
     */
    public final AdCallback callback;
    public final String contentKey;

    public BannerResultCallback(BannerAdController bannerController, ComponentContext adContext, AdCallback callback, String contentKey) {
        this.bannerController = bannerController;
        this.adContext = adContext;
        this.callback = callback;
        this.contentKey = contentKey;
    }

    @Override
    public void onResult(Object object) {
        // A null session is passed on to showSession unchanged.
        AdSession adSession = (AdSession) object;
        // The AdSession cast above sits outside this block, so only failures from the view lookup
        // onward are caught.
        try {
            VisibilityTrackingView contentView = (VisibilityTrackingView) adContext.get("banner_content_view");

            // Without the banner content view, failure code 30101 is reported, but only when a
            // callback was supplied.
            if (contentView != null) {
                if (adSession != null) {
                    // 这种出错后，第一次创建view所放的context也应该放到session中
                    adSession.flow.flowContext.put("banner_content_view", contentView);
                }
                // The view is stored before this call so the session can find it in its own flow
                // context.
                bannerController.showSession(adSession, contentKey);
            } else {
                if (callback != null) {
                    bannerController.onLoadError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                }
            }
        } catch (Exception e) {
            // Errors here are logged and, when a callback was supplied, reported as a load failure.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [BannerAdController] show Failed after recovery: " + e);
            if (callback != null) {
                bannerController.onLoadError((ComponentContext) null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
            }
        }
    }
}
