/*
 * Sets up the ad disclaimer for interstitial video, reward and native responses. It fills the
 * container's disclaimer text view and makes the container's disclaimer menu open or close a
 * popup. The views are read from public fields of three known container classes, so any other
 * container gets no disclaimer UI. The helper instance keeps the current popup, so a second tap on
 * the menu can dismiss it.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Color;
import android.view.View;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.nativead.NativeImageContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoPlayerView;

public final class DisclaimerHelper {

    /**
     * The last popup created by toggleDisclaimerPopup; it stays null until the menu is first
     * tapped.
     */
    public DisclaimerPopup disclaimerPopup;

    public void initDisclaimer(AdResponse adResponse, View rootView, IAdContainer adContainer) {
        if (adResponse == null) return;

        try {
            // Any other ad type leaves the disclaimer views untouched.
            if (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType() && !adResponse.isNativeType()) {
                return;
            }

            Disclaimer disclaimer = adResponse.getDisclaimer();
            if (disclaimer == null) return;

            View disclaimerMenu = null;
            // A lookup failure is swallowed and leaves the view null, so that part of the setup is
            // skipped.
            try {
                if (adContainer instanceof FullScreenVideoContainer) {
                    disclaimerMenu = ((FullScreenVideoContainer) adContainer).disclaimerMenu;
                } else if (adContainer instanceof VideoPlayerView) {
                    disclaimerMenu = ((VideoPlayerView) adContainer).disclaimerMenu;
                } else if (adContainer instanceof NativeImageContainer) {
                    disclaimerMenu = ((NativeImageContainer) adContainer).disclaimerMenu;
                }
            } catch (Exception ignore) {
            }

            DisclaimerView disclaimerView = null;
            try {
                if (adContainer instanceof FullScreenVideoContainer) {
                    disclaimerView = ((FullScreenVideoContainer) adContainer).disclaimerView;
                } else if (adContainer instanceof VideoPlayerView) {
                    disclaimerView = ((VideoPlayerView) adContainer).disclaimerView;
                } else if (adContainer instanceof NativeImageContainer) {
                    disclaimerView = ((NativeImageContainer) adContainer).disclaimerView;
                }
            } catch (Exception ignore) {
            }

            if (disclaimerView != null) {
                // Landscape responses get white text, and every other orientation gets grey.
                int textColor = adResponse.getOrt() ==
                        android.content.res.Configuration.ORIENTATION_LANDSCAPE
                        ? Color.WHITE : Color.parseColor("#8C8C8C");
                disclaimerView.updateDisclaimer(rootView, adResponse.getDisclaimer().maxLength,
                        adResponse.getDisclaimer().text, textColor);
            }

            if (disclaimerMenu != null) {
                disclaimerMenu.setVisibility(View.VISIBLE);
                // The listener captures this response, so each tap builds its popup from the same
                // disclaimer.
                disclaimerMenu.setOnClickListener(v -> toggleDisclaimerPopup(adResponse, v));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> initDisclaimer Failed: ", e));
        }
    }

    public void toggleDisclaimerPopup(AdResponse adResponse, View anchor) {
        Disclaimer disclaimer = adResponse.getDisclaimer();
        try {
            // The popup toggles on each tap: a showing popup is dismissed; otherwise a new popup
            // replaces the field and is shown at the anchor. Errors are swallowed, so a tap never
            // throws.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
            } else {
                disclaimerPopup = new DisclaimerPopup(disclaimer);
                disclaimerPopup.showAt(anchor);
            }
        } catch (Exception ignore) {
        }
    }
}
