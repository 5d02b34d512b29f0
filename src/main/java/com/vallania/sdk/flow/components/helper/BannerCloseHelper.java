/*
 * Applies the close-button setting to a banner container. The can_close_ad value in the component
 * context decides whether the button is shown, and the view settings' closeButtonDelay decides
 * when. Showing the button also tracks a close_button_show event; otherwise the button of either
 * supported container type is set to GONE.
 */
package com.vallania.sdk.flow.components.helper;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.flow.components.banner.BannerViewContainer;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class BannerCloseHelper {

    /**
     * 设置 Banner 的关闭按钮是否显示
     *
     * @param container  Banner 容器
     */
    public static void applyBannerCloseButton(ComponentContext context, Object container, Handler handler) {
        // With any argument missing nothing changes, so the button keeps whatever visibility it
        // already had.
        if (context == null || container == null || handler == null) {
            return;
        }

        try {
            final long closeButtonDelayMs = AdSettingManager.instance.getViewSettings().closeButtonDelay;
            // A value that is not a Boolean throws ClassCastException here, which ends up in the
            // log below.
            final Boolean showCloseView = (Boolean) context.get("can_close_ad");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "bannerCloseConfig: showCloseView=" + showCloseView + " closeButtonDelay=" + closeButtonDelayMs);

            // A missing flag counts as false and hides the button.
            if (showCloseView != null && showCloseView) {
                Runnable showCloseButton = () -> {
                    if (container instanceof BannerViewContainer) {
                        ((BannerViewContainer) container).showCloseButton();
                    } else if (container instanceof BannerVideoContainer) {
                        ((BannerVideoContainer) container).showCloseButton();
                    }
                    // The event is tracked even when the container is neither banner type and no
                    // button is shown.
                    TrackManager.getInstance().track(new TrackEventData(context, "close_button_show"));
                };
                // Example: a delay of 3000 posts the task to run three seconds later on the
                // handler's thread, while 0 or a negative delay runs it at once on the calling
                // thread.
                if (closeButtonDelayMs > 0) {
                    handler.postDelayed(showCloseButton, closeButtonDelayMs);
                } else {
                    showCloseButton.run();
                }
            } else {
                if (container instanceof BannerViewContainer) {
                    final ImageView closeButton = ((BannerViewContainer) container).closeButton;
                    if (closeButton != null) {
                        closeButton.setVisibility(View.GONE);
                    }
                } else if (container instanceof BannerVideoContainer) {
                    final ImageView closeButton = ((BannerVideoContainer) container).closeButton;
                    if (closeButton != null) {
                        closeButton.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to set banner close visibility", e);
        }
    }
}
