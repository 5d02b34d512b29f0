package com.vallania.sdk.flow.components;

import com.vallania.sdk.flow.context.ComponentContext;

public abstract class BannerBaseComponent extends BaseViewComponent {
    public ComponentContext context;

    /**
     * Each banner subclass provides its own content loading.
     */
    public void destroyView(String str) { destroy(str); }

    // The same teardown under the names the banner components implement and VisibilityTrackingView calls.
    public void destroy(String reason) {}

    public final void destroyWithReason(String reason) { destroyView(reason); }
}
