/*
 * Hosts the banner's ad web view and wires the base container's buttons to a BannerCloseHandler.
 * initAndLoadWebView picks one of three web view kinds from the ad response, attaches it to
 * webViewContainerView and loads the template URL, with the presenter as listener. pause, show,
 * clearState and the getters delegate to that adWebView and fall back to a no-op or a default when
 * it is absent. setCloseHandler must run for buttons to respond. setupLogo must run before it so
 * the logo that replaces firstButton gets the first-button listener.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.banner.BannerWebView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.MraidV2AdView;
import com.vallania.sdk.base.common.mraid.v2.MraidViewConfig;
import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;

/**
 * 横幅广告显示容器视图实现。
 * <p>
 * 这个类直接管理所有的View和用户交互，它的职责是执行Presenter的指令，而不包含业务逻辑。
 */
public final class BannerViewContainer extends BaseBannerContainer implements BannerContainer {

    /**
     * Null until setCloseHandler runs; button handlers read it at click time, so clicks before
     * then are ignored.
     */
    public BannerCloseHandler listener;
    /**
     * Must be set before initAndLoadWebView, which throws when it is null.
     */
    public FrameLayout webViewContainerView;
    public AdViewHost adWebView;
    /**
     * Size config read by setupLogo; clearState nulls it, after which setupLogo returns early.
     */
    public BannerContainerInitConfig initConfig;

    @Override
    public void setCloseHandler(BannerCloseHandler closeHandler) {
        this.listener = closeHandler;
        setupClickListeners();
    }

    @Override
    public void initAndLoadWebView(final AdResponse response, final BannerPresenter presenter) {
        try {
            final Context context = AppContextHolder.getInstance().getContext();
            // Missing prerequisites are raised as exceptions so the catch below logs them and
            // rethrows the same exception to the caller.
            if (context == null) {
                throw new Exception("context is null");
            }
            if (webViewContainerView == null) {
                throw new Exception("webViewContainerView is null");
            }

            // Interstitial-type responses ask the MRAID views for a close button; the
            // BannerWebView path does not take this flag.
            final boolean needsCloseButton = response.isInterstitialType();

            // Branch order matters: the MRAID v2 view is used whenever this flag equals 1, even if
            // isMraid is also true. Legacy MRAID comes next, and every other response uses
            // BannerWebView.
            if (response.getEnabledMraidRefactor() == 1) {
                MraidViewConfig mraidWebView = new MraidViewConfig(context, response);
                mraidWebView.interstitial = needsCloseButton;
                mraidWebView.mraid = response.getMraid();
                adWebView = new MraidV2AdView(mraidWebView);
                adWebView.setAdWebViewListener(presenter);
                webViewContainerView.addView(adWebView.getAdView());
                adWebView.loadUrl(response.getTemplateUrl());
            } else if (response.isMraid()) {
                adWebView = new MraidAdView(context, response, needsCloseButton, false);
                adWebView.setAdWebViewListener(presenter);
                webViewContainerView.addView(adWebView.getAdView());
                adWebView.loadUrl(response.getTemplateUrl());
            } else {
                // BannerWebView is given the container directly instead of being added with
                // addView, and its listener is set through a field rather than
                // setAdWebViewListener.
                BannerWebView bannerWebView = new BannerWebView(webViewContainerView, response, false);
                adWebView = bannerWebView;
                bannerWebView.webViewListener = presenter;
                bannerWebView.loadUrl(response.getTemplateUrl());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerViewContainer] initAndLoadWebView Failed: ", e));
            // sneakyThrow rethrows the original exception, checked or not, so callers see the real
            // cause after it has been logged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public WebView getWebView() {
        // Null when no ad view has been created yet.
        return adWebView != null ? adWebView.getWebView() : null;
    }

    @Override
    public int getMraidRequestedOrientation() {
        try {
            if (adWebView == null) {
                // -1 is returned both when there is no ad view and when the lookup throws.
                return -1;
            }
            return adWebView.getRequestedOrientation();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerViewContainer] getMraidRequestedOrientation Failed: ", e));
            return -1;
        }
    }

    @Override
    public void pause() {
        if (adWebView != null) {
            adWebView.pause();
        }
    }

    @Override
    public void show() {
        if (adWebView != null) {
            adWebView.show();
        }
    }

    @Override
    public void clearState() {
        // Clears the size config first, then calls onAdReady on the ad view if one exists.
        initConfig = null;
        if (adWebView != null) {
            adWebView.onAdReady();
        }
    }

    public void setupLogo() {
        try {
            // Only containers at least 300 wide and 200 high that have a first button get the
            // logo; for example, a 320x50 banner returns here unchanged.
            if (firstButton == null || initConfig == null || initConfig.width < 300 || initConfig.height < 200) {
                return;
            }
            final Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                throw new Exception("context is null");
            }
            ImageView logoImageView = new ImageView(context);
            logoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logoImageView.setImageResource(R.mipmap.vallania_ad_icon2);
            // The 62x16 dp logo size is converted to pixels for the current density.
            int logoWidth = Utils.dpToPx(62);
            int logoHeight = Utils.dpToPx(16);
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logoWidth, logoHeight);

            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            logoImageView.setLayoutParams(lp);

            // The alignment rules only work inside a RelativeLayout. The logo replaces firstButton
            // by hiding the old view and storing the ImageView in its place, so later code using
            // firstButton acts on the logo.
            if (rootView instanceof RelativeLayout) {
                RelativeLayout containerLayout = (RelativeLayout) rootView;
                containerLayout.addView(logoImageView);
                firstButton.setVisibility(View.GONE);
                firstButton = logoImageView;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "settingLogo: rootView is not RelativeLayout, skip large logo");
            }
        } catch (Exception e) {
            // Unlike setupClickListeners, failures here are rethrown without being logged.
            throw sneakyThrow(e);
        }
    }

    public void setupClickListeners() {
        // Without a root view nothing is bound; otherwise each button is optional and gets a
        // listener only if present.
        if (rootView == null) {
            return;
        }
        try {
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> {
                    // 直接调用 listener 处理关闭
                    if (listener != null) {
                        listener.closeBanner();
                    }
                });
            }
            if (secondButton != null) {
                // Method references keep the handlers reading listener at click time rather than
                // at binding time.
                secondButton.setOnClickListener(this::onSecondButtonClick);
            }
            if (firstButton != null) {
                firstButton.setOnClickListener(this::onFirstButtonClick);
            }
            if (closeIconButton != null) {
                closeIconButton.setOnClickListener(v -> {
                    // 直接调用 listener 处理关闭
                    if (listener != null) {
                        listener.closeBanner();
                    }
                });
            }
            if (infoButton != null) {
                infoButton.setOnClickListener(this::onInfoClick);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerViewContainer] setupClickListeners Failed: ", e));
        }
    }

    public void onInfoClick(View view) {
        // Hides the info panel and close icon of the container held by the close handler, which
        // need not be this instance. Nothing happens when that container is not a
        // BannerViewContainer.
        if (listener != null && listener.container instanceof BannerViewContainer) {
            if (((BannerViewContainer) listener.container).infoPanel != null) {
                ((BannerViewContainer) listener.container).infoPanel.setVisibility(View.GONE);
            }
            if (((BannerViewContainer) listener.container).closeIconButton != null) {
                ((BannerViewContainer) listener.container).closeIconButton.setVisibility(View.GONE);
            }
        }
    }

    public void onFirstButtonClick(View view) {
        if (listener != null) {
            // Action buttons reach the presenter through the close handler, so they do nothing
            // until setCloseHandler has run.
            listener.presenter.handleFirstAction();
        }
    }

    public void onSecondButtonClick(View view) {
        if (listener != null) {
            listener.presenter.handleSecondAction();
        }
    }

    // 在未声明受检异常的方法中原样抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e) to end control
        // flow.
        throw (T) thrown;
    }
}
