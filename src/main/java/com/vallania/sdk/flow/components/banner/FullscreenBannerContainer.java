/*
 * Holds the views of a full-screen banner ad and builds the web ad view inside
 * webViewContainerView. initAndLoadWebView picks one of three ad view types from the response:
 * MRAID v2 when getEnabledMraidRefactor() is 1, otherwise MRAID v1 when isMraid() is true,
 * otherwise a plain BannerAdView. The chosen view is stored in adView, and pause, resume, stop,
 * orientation and WebView lookups all delegate to it, doing nothing or returning a default while
 * it is null. The public view fields are not assigned in this class, so they must be bound before
 * setListener and initAndLoadWebView run, because those read them immediately.
 */
package com.vallania.sdk.flow.components.banner;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.mraid.v2.MraidV2Ad;
import com.vallania.sdk.base.common.mraid.v2.MraidV2AdView;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.AdActivityLifecycleReceiver;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

import lombok.SneakyThrows;

/**
 * 全屏 Banner 广告容器
 */
public final class FullscreenBannerContainer extends BaseFullscreenContainer implements BannerContainer {
    
    // ==================== 成员变量 ====================
    
    public AdWebViewController adView;
    /**
     * Null until setListener is called; close and CTA clicks are dropped while it is null.
     */
    public BannerListener listener;
    public AdActivityLifecycleReceiver lifecycleReceiver;
    
    // Views
    public FrameLayout webViewContainerView;
    public ImageView endcardImage;      // Endcard 兜底图片
    public FrameLayout endcardContainer; // Endcard 容器
    /**
     * Also returned as the brand view, and given the same close handler as the inherited
     * closeButton.
     */
    public ImageView closeButton2;
    /** The loading layer and ad icon that FullscreenBannerStrategy binds. */
    public View loadingContainer;
    public ImageView adIcon;

    
    // ==================== 构造方法 ====================
    
    public FullscreenBannerContainer(AdActivity adActivity, long l) {
        // The long argument is not stored; only the activity is passed to the base class.
        super(adActivity);
    }

    @Override
    public void showFallbackImage() {
        try {
            if (webViewContainerView != null) {
                webViewContainerView.setVisibility(View.GONE);
            }
            if (endcardImage != null) {
                endcardImage.setVisibility(View.VISIBLE);
                endcardImage.setImageResource(R.mipmap.endcard_img);
            }

            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [FullscreenBannerContainer] showFallbackImage Failed: " + e);
        }
    }

    @Override
    public void destroy() {
        try {
            if (lifecycleReceiver != null) {
                // The receiver is cleared before super.destroy(), so a repeated destroy skips
                // unregistering.
                lifecycleReceiver.unregister(lifecycleReceiver);
                lifecycleReceiver = null;
            }

            super.destroy();

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [FullscreenBannerContainer] destroy Failed: " + e);
        }
    }

    // ==================== BannerContainer 接口实现 ====================
    
    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
        // Click handlers are wired at this moment, so the close buttons must already be bound; the
        // handlers read listener at click time, so replacing it later needs no rewiring.
        setupClickListeners();
    }

    @Override
    @SneakyThrows
    public void initAndLoadWebView(AdResponse response, BannerPresenter presenter) {
        // @SneakyThrows lets the final rethrow pass a checked Exception to the caller undeclared,
        // so failures are both logged and propagated to the presenter's caller.
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }
            
            FrameLayout webViewContainer = this.webViewContainerView;
            
            if (webViewContainer == null) {
                throw new Exception("webViewContainerView is null");
            }

            // This flag comes from isInterstitialType() and is passed to both MRAID view types as
            // their interstitial setting.
            boolean isRewarded = response.isInterstitialType();

            // The v2 flag is checked first, so it wins even when isMraid() is also true.
            if (response.getEnabledMraidRefactor() == 1) {
                // MRAID v2
                MraidV2Ad ad = new MraidV2Ad(context, response);
                ad.isInterstitial = isRewarded;
                ad.mraid = response.getMraid();

                adView = new MraidV2AdView(ad);
                adView.setAdWebViewListener(presenter);
                ((MraidV2AdView) adView).setListener(presenter::onCloseButtonClick);
                // The MRAID views are shown and added to the container before the template URL
                // loads; the plain banner instead receives the container through its constructor,
                // so no addView call is made for it.
                adView.show();
                ((ViewGroup) webViewContainer).addView(adView.getAdView());
                adView.loadUrl(response.getTemplateUrl());

            } else if (response.isMraid()) {
                // MRAID v1
                adView = new MraidAdView(context, response, isRewarded, false);
                adView.setAdWebViewListener(presenter);
                ((MraidAdView) adView).setListener(presenter::onCloseButtonClick);
                adView.show();
                ((ViewGroup) webViewContainer).addView(adView.getAdView());
                adView.loadUrl(response.getTemplateUrl());

            } else {
                // 普通 Banner
                BannerAdView bannerAdView = new BannerAdView(webViewContainer, response, false);
                adView = bannerAdView;
                // The plain banner gets the presenter through a field rather than
                // setAdWebViewListener, and no close callback is attached.
                bannerAdView.adWebViewListener = presenter;
                bannerAdView.loadUrl(response.getTemplateUrl());
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [FullscreenBannerContainer] initAndLoadWebView Failed: " + e);
            throw e;
        }
    }

    @Override
    public WebView getWebView() {
        // Null before initAndLoadWebView has set adView, or if it threw before doing so.
        return adView != null ? adView.getWebView() : null;
    }

    @Override
    public int getMraidRequestedOrientation() {
        // -1 is returned both when no ad view exists and when the lookup throws, so callers cannot
        // tell the two cases apart.
        try {
            if (adView == null) {
                return -1;
            }
            return adView.getRequestedOrientation();
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [FullscreenBannerContainer] getMraidRequestedOrientation Failed: " + e);
            return -1;
        }
    }

    @Override
    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resumeAd() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void stopAd() {
        if (adView != null) {
            adView.loadAd();
        }
    }
    @Override
    public View getBrandView() {
        return closeButton2;
    }
    
    @Override
    public View getEndcardContainer() {
        return endcardContainer;
    }

    /**
     * Returns the inherited activity directly instead of using the interface default, which would
     * search from getRootView().
     */
    @Override
    public Activity getActivity() {
        return activity;
    }

    // ==================== UI 交互 ====================

    public final void setupClickListeners() {
        // With no activity nothing is wired; calling this method again later wires the buttons.
        if (activity == null) return;
        
        try {
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            if (closeButton2 != null) {
                closeButton2.setOnClickListener(this::onCloseClick);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [FullscreenBannerContainer] setupClickListeners Failed: " + e);
        }
    }

    /**
     * Both close buttons route here; the click is forwarded through the listener's callback field.
     */
    public final void onCloseClick(View v) {
        if (listener != null) {
            listener.callback.onCloseClicked();
        }
    }

    /**
     * Forwards a CTA click through the same callback, ignored while no listener is set.
     */
    public final void onCtaClick(View v) {
        if (listener != null) {
            listener.callback.onCtaClicked();
        }
    }
}
