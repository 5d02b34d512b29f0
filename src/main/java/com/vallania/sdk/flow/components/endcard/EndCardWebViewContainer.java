/*
 * Hosts an end card inside an activity's root layout, using an inflated layout whose web view slot
 * receives an ad web view controller through attachAdView. The constructor finds the views, hides
 * the count, volume and close controls, and wires clicks. Tapping the ad icon asks the listener to
 * replay, and the close button routes to the listener's presenter. As EndCardProvider, the same
 * object hands out the content layout, nav controller, listener and container callback it holds.
 * showDisclaimer can show a disclaimer menu whose tap toggles a popup, and destroy tears down the
 * nav controller and popup before the base class.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdDisclosure;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

public final class EndCardWebViewContainer extends BaseFullscreenContainer
        implements EndCardContainer, EndCardProvider {

    // WebView container
    public final FrameLayout webViewContainer;

    // Ad icon (tap to replay)
    public final ImageView adIcon;

    // Loading container
    public final FrameLayout loadingContainer;

    // Disclaimer tooltip popup
    public DisclaimerPopup disclaimerPopup;

    // === Data/Ad State ===
    public AdWebViewController adView;

    // === Business Listener ===
    public EndCardViewListener template;

    /**
     * Replaces whatever the activity root layout holds with the inflated end-card layout. Any
     * failure is logged and rethrown, so construction fails instead of leaving a half-built
     * container.
     */
    public EndCardWebViewContainer(final AdActivity activity) {
        super(activity);
        try {
            Activity ctx = activity;
            FrameLayout root = activity.rootLayout;
            root.removeAllViews();

            View rootView = ctx.getLayoutInflater()
                    .inflate(R.layout.activity_zm_fullscreen_endcard_banner, null);

            webViewContainer = rootView.findViewById(R.id.layout_webview_container);
            closeButton = rootView.findViewById(R.id.ad_close);
            adIcon = rootView.findViewById(R.id.ed_ad_icon);
            loadingContainer = rootView.findViewById(R.id.view_loading_container);

            // HIDE INITIAL UI ELEMENTS
            View tvCount = rootView.findViewById(R.id.tv_count);
            if (tvCount != null) tvCount.setVisibility(View.GONE);

            View volumeFra = rootView.findViewById(R.id.volume_fra);
            if (volumeFra != null) volumeFra.setVisibility(View.GONE);

            if (closeButton != null) closeButton.setVisibility(View.GONE);

            // Only a FrameLayout root becomes the content layout and gets a nav controller.
            // Otherwise container and endCard are not set here, and getContentLayout and
            // getNavController return their inherited values.
            if (rootView instanceof FrameLayout) {
                container = (FrameLayout) rootView;
                endCard = new EndCardNavController(activity);
            }

            View headerContainer = rootView.findViewById(R.id.endcard_header_container);
            HeaderViewHelper.apply(rootView, -1, Dips.dpToPx(4), headerContainer);

            root.addView(rootView);
            // Listeners are bound after the view is attached, and the close button is wired even
            // though it starts hidden.
            bindClickListeners();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardWebViewContainer] initViews Failed: ", e));
            throw e;
        }
    }

    // ---------------------------------------------------------------
    // EndCardProvider implementation
    // ---------------------------------------------------------------

    @Override
    public FrameLayout getContentLayout() {
        return container;
    }

    @Override
    public EndCardNavController getNavController() {
        return endCard;
    }

    @Override
    public EndCardActions getEndCardListener() {
        return template;
    }

    @Override
    public ContainerCallback getContainerCallback() {
        return callback;
    }

    @Override
    public void setEndCardListener(EndCardViewListener template) {
        this.template = template;
    }

    // ---------------------------------------------------------------
    // AdWebView management
    // ---------------------------------------------------------------
    @Override
    public void attachAdView(AdWebViewController adView, EndCardController adWebViewListener) {
        // Both checks throw before any state changes, so a null controller or a layout without the
        // web view slot leaves the container untouched.
        if (adView == null) {
            throw new RuntimeException("baseAdView is null");
        }
        if (webViewContainer == null) {
            throw new RuntimeException("webViewContainerView is null");
        }
        try {
            // The reference is stored before the view is added, so getWebView and getAdView report
            // this controller even if addView then throws.
            this.adView = adView;
            webViewContainer.addView(adView.getAdView());
            adView.setAdWebViewListener(adWebViewListener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardWebViewContainer] initAndLoadWebView Failed: ", e));
            throw e;
        }
    }

    @Override
    public WebView getWebView() {
        // Returns null until attachAdView has stored a controller.
        return adView != null ? adView.getWebView() : null;
    }

    @Override
    public AdWebViewController getAdView() {
        return adView;
    }

    @Override
    public View getLoadingView() {
        return loadingContainer;
    }

    @Override
    public void destroy() {
        // Inner failures are logged and swallowed so super.destroy still runs. A failing popup
        // dismissal is ignored on its own, and anything thrown by the base teardown is caught by
        // the outer handler.
        try {
            try {
                if (adView != null) {
                    adView.loadAd();
                }
                if (endCard != null) {
                    endCard.reset();
                    // Clearing the field after reset makes a second destroy skip the nav
                    // controller, and getNavController then returns null.
                    endCard = null;
                }
                try {
                    if (disclaimerPopup != null) {
                        disclaimerPopup.dismiss();
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [EndCardWebViewContainer] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardWebViewContainer] destroy Failed: ", e));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    // ---------------------------------------------------------------
    // Click bindings
    // ---------------------------------------------------------------

    public void bindClickListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClicked);
        }
        if (adIcon != null) {
            // The replay tap is a no-op until setEndCardListener has supplied a listener.
            adIcon.setOnClickListener(v -> {
                if (template != null) template.onReplay();
            });
        }
    }

    // ---------------------------------------------------------------
    // Disclaimer popup
    // ---------------------------------------------------------------

    public void showDisclaimer(AdResponse adResponse) {
        // Shows nothing unless the end-card disclaimer setting equals 1, the ad is an interstitial
        // video or reward type, and the response carries a disclaimer. Any exception is logged
        // rather than thrown.
        try {
            // sdk settings
            boolean titleLineFlag = SettingsHolder.INSTANCE.settings.disclaimerEndcardShow == 1;
            if (!titleLineFlag) return;
            if (!adResponse.isInterstitialVideoType() && !adResponse.isRewardAdType()) {
                return;
            }
            if (adResponse.getDisclaimer() == null) return;
            // Views are looked up in the activity root layout, which holds the inflated end card
            // after the constructor. Either view may be absent and is then skipped.
            View disclaimerAn = activity.rootLayout.findViewById(R.id.disclaimerMenu);
            DisclaimerView disclaimerLayout = activity.rootLayout.findViewById(R.id.disclaimerLayout);
            if (disclaimerLayout != null) {
                int color = Color.parseColor("#8C8C8C");
                disclaimerLayout.updateDisclaimer(activity.rootLayout,
                        adResponse.getDisclaimer().percent, adResponse.getDisclaimer().text, color);
            }
            if (disclaimerAn != null) {
                disclaimerAn.setVisibility(View.VISIBLE);
                // Each tap on the menu toggles the popup for this response.
                disclaimerAn.setOnClickListener(view -> {
                    toggleDisclaimer(adResponse, view);
                });
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardWebViewContainer] initDisclaimer Failed: ", e));
        }
    }

    public void toggleDisclaimer(AdResponse adResponse, View anchor) {
        AdDisclosure disclaimer = adResponse.getDisclaimer();
        try {
            // A tap while the popup is showing dismisses it. Otherwise a new popup is created for
            // every show, replacing the stored reference that destroy later dismisses.
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }

            disclaimerPopup = new DisclaimerPopup(disclaimer);
            disclaimerPopup.showAt(anchor);
        } catch (Exception ignored) {
        }
    }

    public void onCloseClicked(View v) {
        // Without a listener the close tap does nothing.
        if (template != null) template.presenter.closeAd();
    }
}
