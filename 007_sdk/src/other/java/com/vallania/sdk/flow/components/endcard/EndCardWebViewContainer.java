/*
 * Builds the full-screen end-card screen inside the host activity's content container by inflating
 * one layout into it. It hides the count_fra and volume_fra views and the close button, then hosts
 * an ad web view that is handed in through loadAdView. Clicks on the close button and the brand
 * icon are forwarded to the presenter bound through setPresenter; until that call, those clicks do
 * nothing. initDisclaimer can show a disclaimer label and a menu button that toggles a popup.
 * destroy tears down the ad view, then the popup, then the base container.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.pop.DisclaimerPopup;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.view.AdViewHost;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Disclaimer;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;

/**
 * EndCard WebView 容器
 * 负责实现 EndCardContainer 接口，管理 WebView 容器和 Close 按钮
 */
public final class EndCardWebViewContainer extends BaseFullscreenContainer implements EndCardContainer {
    /**
     * Parent frame for the ad's view; loadAdView adds the host's view here.
     */
    public final FrameLayout webViewContainer;
    /**
     * Brand icon; its clicks reach presenter.onBrandClick only once a presenter is bound.
     */
    public final ImageView iconView;
    public final FrameLayout loadingContainer;
    /**
     * Null until loadAdView succeeds; getAdView returns it and destroy releases it.
     */
    public AdViewHost adView;
    public EndCardPresenter presenter;
    /**
     * Last popup built by showDisclaimerPopup, kept so a second tap can dismiss it and destroy can
     * close it.
     */
    public DisclaimerPopup disclaimerPopup;  // Disclaimer 弹窗引用
    
    public EndCardWebViewContainer(AdActivity activity) {
        super(activity);
        try {
            ViewGroup contentView = activity.contentContainer;
            // Clears anything already in the activity's container, so only this layout is shown.
            contentView.removeAllViews();
            
            // 一次性 inflate 完整的布局模板
             View rootView = activity.getLayoutInflater().inflate(R.layout.activity_zm_fullscreen_endcard_banner, null);
            this.webViewContainer = rootView.findViewById(R.id.layout_webview_container);
            this.closeButton = rootView.findViewById(R.id.ad_close);
            this.iconView=rootView.findViewById(R.id.ed_ad_icon);
            this.loadingContainer = rootView.findViewById(R.id.view_loading_container);
            // The results for count_fra and volume_fra are used without null checks, so the layout
            // must contain both ids or construction throws.
            rootView.findViewById(R.id.count_fra).setVisibility(View.GONE);
            rootView.findViewById(R.id.volume_fra).setVisibility(View.GONE);
             // The close button starts hidden even though setupClickListeners still binds its
             // click handler.
             if(closeButton!=null){
                 closeButton.setVisibility(View.GONE);
             }

            contentView.addView(rootView);

           setupClickListeners();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardWebViewContainer] initViews Failed: ", e));
            // Rethrown after logging, so construction fails as a whole instead of yielding a
            // half-built container.
            throw e;
        }
    }
    /**
     * Returns quietly unless disclaimerEnabled equals 1, the response is an interstitial-video or
     * reward type, and it carries a disclaimer; later errors are logged and swallowed. The views
     * are looked up in activity.contentContainer, so this must run after the constructor has added
     * the layout.
     */
    public final void initDisclaimer(AdResponse response ) {
        try {
            if(SettingsHolder.INSTANCE.globalSettings.disclaimerEnabled != 1) return  ;
            // 仅插屏、激励视频需要显示
            if (!response.isInterstitialVideoType() && !response.isRewardAdType()) return ;
            if (response.getDisclaimer()==null) return  ;
            View disclaimerMenu = activity.contentContainer.findViewById(R.id.disclaimerMenu);
            DisclaimerView disclaimerLayout = activity.contentContainer.findViewById(R.id.disclaimerLayout);
            if (disclaimerLayout != null) {
                // Fixed text color, passed to updateDisclaimer along with the disclaimer's text
                // and name.
                int proxyTextColor = Color.parseColor("#8C8C8C");
                disclaimerLayout.updateDisclaimer(activity.contentContainer,
                        response.getDisclaimer().text,
                        response.getDisclaimer().name,
                        proxyTextColor);
            }
            // Disclaimer 菜单按钮：显示并绑定点击事件
            if (disclaimerMenu != null) {
                disclaimerMenu.setVisibility(View.VISIBLE);
                // Each tap toggles the popup, anchored to the tapped menu view.
                disclaimerMenu.setOnClickListener(v -> showDisclaimerPopup(response,v));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardWebViewContainer] initDisclaimer Failed: ", e));
        }
    }
    /**
     * 绑定 Presenter
     */
    @Override
    public final void setPresenter(EndCardPresenter presenter) {
        this.presenter = presenter;
    }
    
    @Override
    public final void loadAdView(AdViewHost baseAdView, EndCardPresenter2 callback) {
        // Both checks throw before any field changes, so adView stays as it was on bad input.
        if (baseAdView == null) {
            throw new RuntimeException("baseAdView is null");
        }
        if (webViewContainer == null) {
            throw new RuntimeException("webViewContainerView is null");
        }
        try {
            // adView is assigned before the view is attached; if addView throws, adView still
            // references the host and the error is rethrown.
            this.adView = baseAdView;
            webViewContainer.addView(adView.getAdView());
            adView.setAdWebViewListener(callback);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardWebViewContainer] initAndLoadWebView Failed: ", e));
            throw e;
        }
    }
    
    @Override
    public final AdViewHost getAdView() {
        return adView;
    }
    
    @Override
    public final View getLoadingView() {
      return loadingContainer;
    }
    
    @Override
    public final void destroy() {
        // If adView.destroy throws, the popup dismissal is skipped and the error is logged, but
        // super.destroy still runs; an error while dismissing the popup is ignored.
        try {
            try {
                if (adView != null) {
                    adView.destroy();
                }
                try {
                    if (disclaimerPopup != null) {
                        disclaimerPopup.dismiss();
                    }
                } catch (Exception e) {
                    // Ignore
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardWebViewContainer] onDestroy Failed: " + e);
            }
            super.destroy();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardWebViewContainer] destroy Failed: ", e));
        }
    }
    
    @Override
    public final Activity getActivity() {
        return activity;
    }

    
    /**
     * 设置点击事件
     */
    public final void setupClickListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCloseClick);
        }
        if (iconView != null) {
            iconView.setOnClickListener(v -> {
            // The presenter is checked at click time, so taps before setPresenter are ignored.
            if(presenter != null) {
                    presenter.onBrandClick();
                }
            });
        }
    }
    /**
     * Acts as a toggle: a showing popup is dismissed and nothing else happens; otherwise a new
     * popup is built from the response's disclaimer, shown at anchor, and replaces the stored
     * reference. Errors are swallowed.
     */
    public final void showDisclaimerPopup(AdResponse data, View anchor) {
        Disclaimer disclaimer = data.getDisclaimer();
        try {
            // 如果popup已显示，则隐藏
            if (disclaimerPopup != null && disclaimerPopup.isShowing()) {
                disclaimerPopup.dismiss();
                return;
            }
            // 创建popup
            disclaimerPopup = new DisclaimerPopup(disclaimer);
            // 显示popup
            disclaimerPopup.showAt(anchor);

        } catch (Exception e) {
            // 忽略异常
        }
    }
    /**
     * Close 按钮点击事件
     */
    public final void onCloseClick(View v) {
        // Closing goes through the presenter's host; with no presenter the tap does nothing.
        if (presenter != null) {
            presenter.host.closeEndCard();
        }
    }
}
