/*
 * Controls whether and when a banner's close control appears. It reads the can_close_ad flag from
 * the component context and the close delay from the shared ad settings. When closing is off it
 * hides the close view. Otherwise it shows the close view and records a close_button_show event,
 * either at once or later through the handler.
 */
package com.vallania.sdk.flow.components.helper;

import android.os.Handler;
import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdTypeSettings;
import com.vallania.sdk.flow.components.banner.BannerContainer;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public abstract class BannerCloseHelper {
    public static void applyCloseConfig(ComponentContext context, final Object container, final Handler handler) {
        try {
            if (context == null || container == null || handler == null) {
                return;
            }

            // A value that is not a Boolean throws ClassCastException, which the outer catch logs,
            // and the close view is left untouched.
            final Boolean showCloseView = (Boolean) context.get("can_close_ad");
            final long delay = AdTypeSettings.AdSettingsProvider.getInstance().closeButtonDelay;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "bannerCloseConfig: showCloseView=" + showCloseView + " closeButtonDelay=" + delay);
            // A missing flag counts as false, so the close view stays hidden unless the context
            // holds true.
            if (showCloseView == null || !showCloseView) {
                if (container instanceof BannerContainer) {
                    if (((BannerContainer) container).closeView != null) {
                        ((BannerContainer) container).closeView.setVisibility(View.GONE);
                    }
                } else if (container instanceof BannerVideoContainer) {
                    if (((BannerVideoContainer) container).closeView != null) {
                        ((BannerVideoContainer) container).closeView.setVisibility(View.GONE);
                    }
                }
                return;
            }

            // For a container of neither known type no view is shown, but the close_button_show
            // event is still tracked.
            Runnable closeButtonShowAction = () -> {
                if (container instanceof BannerContainer) {
                    ((BannerContainer) container).showCloseView();
                } else if (container instanceof BannerVideoContainer) {
                    ((BannerVideoContainer) container).showCloseView();
                }

                TrackEventData closeEvent = new TrackEventData(context, "close_button_show");
                TrackManager.getInstance().trackEvent(closeEvent);
            };

            // A delay of 0 or less runs the action now on the calling thread. A posted action runs
            // later, outside this try, so its exceptions are not caught here.
            if (delay > 0) {
                handler.postDelayed(closeButtonShowAction, delay);
            } else {
                closeButtonShowAction.run();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to set banner close visibility", e);
        }
    }
}
