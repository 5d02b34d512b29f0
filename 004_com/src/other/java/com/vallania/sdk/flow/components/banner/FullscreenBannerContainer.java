/*
 * Fullscreen banner host whose content layout is the end-card layout. It turns fallback on, and on
 * request it hides that layout and shows a bundled end-card image together with the close view.
 * Detaching unregisters the lifecycle receiver before the base class detaches.
 */
package com.vallania.sdk.flow.components.banner;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;

public final class FullscreenBannerContainer extends BaseFullscreenContainer implements BannerHost {
    /**
     * The views and receiver are public and assigned by other code, so every use below checks each
     * for null.
     */
    public FrameLayout endCardLayout;
    public ImageView endCardImage;
    public ImageView closeImage;
    public AdActivityLifecycleReceiver lifecycleReceiver;

    public FullscreenBannerContainer(AdActivity activity, ComponentContext context, long broadcastId) {
        super(activity, context);
        
    }

    @Override
    public FrameLayout getContentLayout() {
        return endCardLayout;
    }

    @Override
    public boolean isFallbackEnabled() {
        return true;
    }

    @Override
    public void showFallbackImage() {
        try {
            // Each view is checked on its own, so a missing one is skipped while the rest still
            // switch visibility.
            if (endCardLayout != null) {
                endCardLayout.setVisibility(View.GONE);
            }
            if (endCardImage != null) {
                endCardImage.setVisibility(View.VISIBLE);
                endCardImage.setImageResource(R.mipmap.endcard_img);
            }
            // closeView comes from the base container; it is shown so the fallback screen can
            // still be closed.
            if (closeView != null) {
                closeView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [FullscreenBannerContainer] showFallbackImage Failed: ", e));
        }
    }

    @Override
    public void detachView() {
        try {
            if (lifecycleReceiver != null) {
                // Nulled after unregistering, so a second detachView does not unregister the same
                // receiver again.
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }
            // Runs after the receiver is gone; if unregistering throws, this call is skipped and
            // the failure is only logged.
            super.detachView();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [FullscreenBannerContainer] destroy Failed: ", e));
        }
    }
}
