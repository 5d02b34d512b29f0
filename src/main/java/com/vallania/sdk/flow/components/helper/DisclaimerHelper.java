/*
 * Binds the ad disclosure label and its popup menu to a container, for interstitial video, reward
 * and native responses that carry a disclosure. The label and menu views are picked by container
 * type. The label gets the disclosure text, percent and a fixed color, and the menu becomes
 * visible with a click handler. The disclaimerPopup field keeps the last popup across clicks, so
 * one tap opens it and the next closes it.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Color;
import android.view.View;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.nativead.NativeImageContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.NativeVideoContainer;

/**
 * 广告标签（免责声明）绑定
 */
public final class DisclaimerHelper {

    /**
     * Set by toggleDisclaimerPopup and read on the next click to decide between dismissing the
     * popup and creating a new one.
     */
    public DisclaimerPopup disclaimerPopup;

    public final void bindDisclaimer(AdResponse adResponse, View hideView, IAdContainer container) {
        if (adResponse == null) {
            return;
        }
        try {
            // Any other ad type gets no disclosure binding at all.
            if (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType() && !adResponse.isNativeType()) {
                return;
            }

            final AdDisclosure disclosure = adResponse.getDisclaimer();
            if (disclosure == null) {
                return;
            }

            View disclaimerMenu = null;
            // Lookup failures are swallowed, so a missing menu does not stop the label from being
            // bound below.
            try {
                if (container instanceof FullScreenVideoContainer) {
                    disclaimerMenu = ((FullScreenVideoContainer) container).disclaimerMenu;
                } else if (container instanceof NativeVideoContainer) {
                    disclaimerMenu = ((NativeVideoContainer) container).cardView;
                } else if (container instanceof NativeImageContainer) {
                    disclaimerMenu = ((NativeImageContainer) container).adView;
                }
            } catch (Exception ignore) {
            }

            DisclaimerView disclaimerView = null;
            try {
                if (container instanceof FullScreenVideoContainer) {
                    disclaimerView = ((FullScreenVideoContainer) container).disclaimerView;
                } else if (container instanceof NativeVideoContainer) {
                    disclaimerView = ((NativeVideoContainer) container).disclaimer;
                } else if (container instanceof NativeImageContainer) {
                    disclaimerView = ((NativeImageContainer) container).disclaimerView;
                }
            } catch (Exception ignore) {
            }

            // The label is updated even when no menu view is found; only the menu step below
            // depends on the menu.
            if (disclaimerView != null) {
                int color = Color.parseColor("#8C8C8C");
                String text = adResponse.getDisclaimer().text;
                disclaimerView.updateDisclaimer(hideView, adResponse.getDisclaimer().percent, text, color);
                // 设置空的点击监听
                disclaimerView.setOnClickListener(new NoOpClickListener());
            }

            if (disclaimerMenu == null) {
                return;
            }

            disclaimerMenu.setVisibility(View.VISIBLE);
            // The clicked view is passed on as the popup anchor.
            disclaimerMenu.setOnClickListener(v -> toggleDisclaimerPopup(adResponse, v));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> initDisclaimer Failed: ", e));
        }
    }

    /**
     * 弹窗显示/隐藏
     */
    public final void toggleDisclaimerPopup(AdResponse adResponse, View disclaimerMenu) {
        AdDisclosure adDisclosure = adResponse.getDisclaimer();
        try {
            // A showing popup is dismissed; otherwise a new popup is built from the current
            // disclosure, so a dismissed popup is never reused.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
            } else {
                disclaimerPopup = new DisclaimerPopup(adDisclosure);
                disclaimerPopup.showAt(disclaimerMenu);
            }
        } catch (Exception ignore) {
        }
    }
}
