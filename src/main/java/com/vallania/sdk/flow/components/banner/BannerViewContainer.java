/*
 * Owns a banner's views and its ad web view. initAndLoadWebView picks one of three web view
 * implementations from the AdResponse, attaches it under webViewContainerView and loads the
 * template URL, with the presenter as listener. Pause, resume, stop and orientation queries then
 * delegate to that adView. setListener stores the BannerListener and binds click handlers to views
 * inherited from BaseBannerContainer. Those handlers reach the presenter through
 * containerCallback.presenter or toggle the close-reason views.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.MraidV2Ad;
import com.vallania.sdk.base.common.mraid.v2.MraidV2AdView;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import lombok.SneakyThrows;

/**
 *
 * 代表banner广告的容器，操作：
 *
 * 1.渲染view：将广告的逻辑渲染到一个view中展示出来；
 * 2.事件响应：不同view上的不同点击行为，监听点击事件，让presenter决策；
 * 3.webView：管理广告的webView；
 *
 */
public final class BannerViewContainer extends BaseBannerContainer implements BannerContainer {

    /**
     * Must be set through setWebViewContainerView before initAndLoadWebView, which throws when it
     * is null.
     */
    public FrameLayout webViewContainerView;
    public View contentView;
    public BannerListener containerCallback;
    public BannerContainerInitConfig initConfig;
    /**
     * Stays null until initAndLoadWebView assigns it, so every delegating method checks for null
     * first.
     */
    public AdWebViewController adView;
    /** The top-right layout BannerPresenter hands over as the loading view. */
    public View loadingView;

    // Accessors BannerPresenter calls.
    public final BannerContainerInitConfig getInitConfig() { return initConfig; }

    public final void setInitConfig(BannerContainerInitConfig initConfig) { this.initConfig = initConfig; }

    public final void setWebViewContainerView(FrameLayout view) { this.webViewContainerView = view; }

    public final View getLoadingView() { return loadingView; }

    public final void setLoadingView(View view) { this.loadingView = view; }

    /**
     * Returns the current rightTopLogo, which showLogo may already have swapped for the large
     * logo.
     */
    public final ImageView getRightTopLogo() { return rightTopLogo; }

    public final View getCloseReasonView() { return closeReasonView; }

    /**
     * 设置监听
     */
    @Override
    public final void setListener(BannerListener callback) {
        this.containerCallback = callback;
        // Binding is skipped while rootView is null, so calling this before the views exist leaves
        // every button without a listener.
        setupClickListeners();
    }

    @SneakyThrows
    @Override
    public final void initAndLoadWebView(AdResponse response, BannerPresenter presenter) {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }

            if (webViewContainerView == null) {
                throw new Exception("webViewContainerView is null");
            }

            boolean isInterstitialAd = response.isInterstitialType();
            // Branch order matters: the refactor flag equal to 1 takes precedence over isMraid,
            // and only when neither holds is a plain BannerAdView built.
            if (response.getEnabledMraidRefactor() == 1) {
                MraidV2Ad mraidV2Ad = new MraidV2Ad(context, response);
                mraidV2Ad.isInterstitial = isInterstitialAd;
                mraidV2Ad.mraid = response.getMraid();
                adView = new MraidV2AdView(mraidV2Ad);
                adView.setAdWebViewListener(presenter);
                adView.show();
                // In both MRAID paths the view is shown and added to the container before loadUrl
                // is called.
                webViewContainerView.addView(adView.getAdView());
                adView.loadUrl(response.getTemplateUrl());
            } else if (response.isMraid()) {
                adView = new MraidAdView(context, response, isInterstitialAd, false);
                adView.setAdWebViewListener(presenter);
                adView.show();
                webViewContainerView.addView(adView.getAdView());
                adView.loadUrl(response.getTemplateUrl());
            } else {
                // BannerAdView takes the container in its constructor, so there is no addView
                // here, and its listener is set through the field, not the setter.
                BannerAdView bannerAdView = new BannerAdView(webViewContainerView, response, false);
                adView = bannerAdView;
                bannerAdView.adWebViewListener = presenter;
                bannerAdView.loadUrl(response.getTemplateUrl());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewContainer] initAndLoadWebView Failed: " + e);
            // The exception is rethrown after logging so that the caller sees the failure.
            throw e;
        }
    }

    @Override
    public final WebView getWebView() {
        return adView != null ? adView.getWebView() : null;
    }

    @Override
    public final int getMraidRequestedOrientation() {
        try {
            // -1 stands for "no orientation": it is returned when no adView exists or when the
            // getter throws.
            return adView == null ? -1 : adView.getRequestedOrientation();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewContainer] getMraidRequestedOrientation Failed: " + e);
        }
        return -1;
    }

    @Override
    public final void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public final void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void stopAd() {
        // Clearing initConfig makes a later showLogo return early; adView itself stays referenced
        // after loadAd is called.
        initConfig = null;
        if (adView != null) {
            adView.loadAd();
        }
    }

    @Override
    public final View getBrandView() {
        return rightTopLogo;
    }

    @SneakyThrows
    public final void showLogo() {
        if (rightTopLogo == null || initConfig == null) {
            return;
        }

        // 只有大banner才显示大的logo
        if (initConfig.width < 300 || initConfig.height < 200) {
            return;
        }

        Context context = AppContextHolder.getInstance().getContext();
        if (context == null) {
            throw new Exception("context is null");
        }
        // logo
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setImageResource(R.mipmap.vallania_ad_icon2);

        // The 62x16 dp size is converted to pixels for the LayoutParams, and the logo is pinned to
        // the bottom-start corner.
        int width = Utils.dpToPx(62);
        int height = Utils.dpToPx(16);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(width, height);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        logo.setLayoutParams(logoParams);
        // The large logo replaces rightTopLogo only in a RelativeLayout root. The old logo is
        // hidden, getBrandView then returns the new one, and a listener bound earlier stays on
        // the old view.
        if (rootView instanceof RelativeLayout) {
            ((RelativeLayout)rootView).addView(logo);
            rightTopLogo.setVisibility(View.GONE);
            rightTopLogo = logo;
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "settingLogo: rootView is not RelativeLayout, skip large logo");
        }
    }

    public final void setupClickListeners() {
        if (rootView == null) {
            return;
        }
        try {
            // close button
            if (closeButton != null) {
                // Mapping: closeButton goes to onCloseClick, notInterestedText to onRetryClick,
                // and rightTopLogo to onReloadClick.
                closeButton.setOnClickListener(this::onCloseClick);
            }
            // no thanks button
            if (notInterestedText != null) {
                notInterestedText.setOnClickListener(this::onRetryClick);
            }
            if (rightTopLogo != null) {
                rightTopLogo.setOnClickListener(this::onReloadClick);
            }
            // close reason view
            if (closeReasonView != null) {
                // An empty listener makes the view clickable, so taps on it are consumed and do
                // not fall through to the views beneath.
                closeReasonView.setOnClickListener(v -> {});
            }
            if (closeReasonBackView != null) {
                closeReasonBackView.setOnClickListener(this::onHideViewsClick);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerViewContainer] setupClickListeners Failed: " + e);
        }
    }

    /**
     * The "banner_first_close" event is tracked first, and a tracking failure is logged without
     * stopping the close-reason view from showing.
     */
    public final void onCloseClick(View view) {
        if (containerCallback != null) {
            BannerPresenter presenter = containerCallback.presenter;
            ComponentContext context = presenter.adContext;
            final AdResponse response = presenter.adResponse;
            try {
                // track close click event
                final TrackEventData eventData = new TrackEventData(response, context, "banner_first_close");
                TrackManager.getInstance().track(eventData);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] trackBannerContainerCreateSuccess Failed: " + e);
            }
            if (containerCallback.container != null) {
                containerCallback.container.showCloseReasonView();
            }
        }
    }

    /**
     * Reached from notInterestedText and forwards to presenter.onCloseButtonClick.
     */
    public final void onRetryClick(View view) {
        if (containerCallback != null) {
            containerCallback.presenter.onCloseButtonClick();
        }
    }

    /**
     * Reached from the current rightTopLogo and forwards to presenter.onChoiceClick.
     */
    public final void onReloadClick(View view) {
        if (containerCallback != null) {
            containerCallback.presenter.onChoiceClick();
        }
    }

    /**
     * Acts on the listener's container, not necessarily this instance, and only when that
     * container is a BannerViewContainer.
     */
    public final void onHideViewsClick(View view) {
        if (containerCallback != null) {
            BannerContainer container = containerCallback.container;
            if (container instanceof BannerViewContainer) {
                if (((BannerViewContainer)container).closedView != null) {
                    ((BannerViewContainer)containerCallback.container).closedView.setVisibility(View.GONE);
                }
                if (((BannerViewContainer)containerCallback.container).closeReasonView != null) {
                    ((BannerViewContainer)containerCallback.container).closeReasonView.setVisibility(View.GONE);
                }
            }
        }
    }
}
