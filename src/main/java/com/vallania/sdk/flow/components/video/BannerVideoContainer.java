/*
 * Binds a banner video ad's layout and routes its taps to a VideoEventHandler and that handler's
 * VideoPlayPresenter. bindAdContent looks up the ad-choices icon and the CTA card, fills the
 * card's texts and sets visibility from a BannerContainerInitConfig, and asks the inherited
 * callback to download the icon image. setListener then stores the handler and attaches click
 * listeners only to the views that are non-null at that moment, so bindAdContent must run first
 * for the icon and the card to get listeners. Closing takes two taps: the close button shows the
 * close-reason view, and the not-interested text closes the banner and ends the playback session.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.DefaultImageCallback;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.helper.ActivityFinder;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;

public final class BannerVideoContainer extends BaseBannerContainer implements VideoContainer {
    /**
     * CTA card looked up by bindAdContent; while it is null, setupClickListeners attaches no card
     * listener.
     */
    public View cardView;
    /**
     * Handler set by setListener; every click lambda reads it at tap time, so taps do nothing
     * while it is null.
     */
    public VideoEventHandler listener;

    /**
     * Taps on this view go through this class's onTemplateClick rather than straight to the
     * handler.
     */
    public FrameLayout container;

    /**
     * Assigned inside bindAdContent from the layout, so it stays null until that method runs on a
     * root that holds the ad-choices view.
     */
    public ImageView advertisersChoicesIcon;

    /**
     * Not assigned in this class; when set, its taps count as a template click through the
     * handler.
     */
    public View closeButton3;

    /** The "Ad" label of the banner layout. */
    public View adLabel;

    @Override
    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public View getAdView() {
        return rootView;
    }

    @Override
    public View getCardView() {
        return cardView;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void setListener(VideoEventHandler listener) {
        this.listener = listener;
        setupClickListeners();
    }

    /**
     * Looks up the hosting Activity from the root view, and returns null before the root view
     * exists.
     */
    @Override
    public Activity getActivity() {
        if (rootView != null) {
            return ActivityFinder.findActivity(rootView);
        }
        return null;
    }

    /**
     * Returns at once on a null root; a null config is accepted and hides the logo, the ad-choices
     * icon and the CTA card. An exception stops the remaining steps and is only logged.
     */
    public final void bindAdContent(View root, BannerContainerInitConfig config) {
        if (root == null) {
            return;
        }
        try {
            if (rightTopLogo != null) {
                rightTopLogo.setVisibility(config != null && config.logoVisible ? View.VISIBLE : View.GONE);
            }

            // 广告标识类型处理
            if ((advertisersChoicesIcon = root.findViewById(R.id.banner_advertisers_choices)) != null) {
                // Only the first icon is used: two icons whose first has a non-empty static
                // resource show the view and download that first URL. An empty icon array hides
                // the view, while a null first icon or an empty URL leaves its visibility as it
                // was.
                if (config != null && config.icons != null && config.icons.length > 0) {
                    try {
                        Icon icon = config.icons[0];
                        if (icon != null) {
                            String imageUrl = icon.getStaticResource();
                            if (!TextUtils.isEmpty(imageUrl)) {
                                advertisersChoicesIcon.setVisibility(View.VISIBLE);
                                loadIcon(advertisersChoicesIcon, imageUrl);
                            }
                        }
                        // 不设置GONE，让它保持默认显示
                    } catch (Exception e) {
                        // This inner catch keeps an icon failure from reaching the outer one, so
                        // the CTA steps still run.
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                "    >> [BannerVideoContainer] assembleAdvertisersChoices Failed: " + e);
                    }
                } else {
                    advertisersChoicesIcon.setVisibility(View.GONE);
                }
            }

            // 处理CTA区域信息
            cardView = root.findViewById(R.id.banner_card_view);
            // Each CTA text is set only when non-empty, so an empty title keeps the layout's
            // existing text; the card is shown whenever a ctaConfig exists, even if all three
            // texts are empty.
            if (config != null && config.ctaConfig != null) {
                BannerContainerInitConfig.CtaConfig cta = config.ctaConfig;
                if (!TextUtils.isEmpty(cta.title)) {
                    TextView title = root.findViewById(R.id.banner_title);
                    if (title != null) {
                        title.setText(cta.title);
                    }
                }
                if (!TextUtils.isEmpty(cta.description)) {
                    TextView desc = root.findViewById(R.id.banner_description);
                    if (desc != null) {
                        desc.setText(cta.description);
                    }
                }
                if (!TextUtils.isEmpty(cta.ctaText)) {
                    Button btn = root.findViewById(R.id.banner_cta_button);
                    if (btn != null) {
                        btn.setText(cta.ctaText);
                    }
                }
                // 确保卡片显示
                if (cardView != null) {
                    cardView.setVisibility(View.VISIBLE);
                }
            } else {
                // 隐藏CTA区域
                if (cardView != null) {
                    cardView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BannerVideoContainer] assembleCtaAreaInfo Failed: ", e));
        }
    }

    /**
     * 加载图标
     */
    public final void loadIcon(ImageView iconView, String imageUrl) {
        // The download goes through the inherited API callback as a storage download request with
        // the URL under file_url, and DefaultImageCallback receives the result for this view. With
        // no callback, nothing is requested and the view keeps its visibility; an empty URL hides
        // it instead.
        try {
            if (TextUtils.isEmpty(imageUrl)) {
                iconView.setVisibility(View.GONE);
                return;
            }
            HashMap params = new HashMap<>();
            params.put("file_url", imageUrl);
            ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
            config.params = params;
            if (callback != null) {
                callback.onApiCall(config, new DefaultImageCallback(iconView.getContext(), iconView));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BannerVideoContainer] fillIcon Failed: ", e));
        }
    }

    /**
     * Returns at once when the root view is null. Setting a click listener replaces any earlier
     * one, so calling this again rebinds the same targets.
     */
    public final void setupClickListeners() {
        if (rootView == null) {
            return;
        }

        try {
            // 1. 右上角Logo点击
            if (rightTopLogo != null) {
                // The logo and the ad-choices icon both send the onNavClick script event, but the
                // logo also records a click while the icon sends a native ad_choice_click request.
                rightTopLogo.setOnClickListener(this::onNavClick);
            }

            // 2. 广告标识Icon点击
            if (advertisersChoicesIcon != null) {
                advertisersChoicesIcon.setOnClickListener(this::onAdChoicesClick);
            }

            // 3. 根View点击事件
            if (rootView != null) {
                // The root, the card and closeButton3 report a template click through the handler
                // with -1, -1 as coordinates, while the container goes through this class's
                // onTemplateClick.
                rootView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onTemplateClick(-1, -1);
                    }
                });
            }

            // 4. 容器点击
            if (container != null) {
                AdViewHelper.setClickListener(this::onTemplateClick, container);
            }

            // 5. 关闭按钮点击
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onFirstCloseClick);
            }

            if (closeReasonView != null) {
                // The empty listener makes this view clickable, so taps on it are consumed there
                // instead of reaching an enclosing view's click handler.
                closeReasonView.setOnClickListener(v -> {
                });
            }
            // 5.2 关闭遮罩视图
            if (closeReasonBackView != null) {
                closeReasonBackView.setOnClickListener(this::onHideOverlay);
            }
            // 5.3 不感兴趣文本
            if (notInterestedText != null) {
                notInterestedText.setOnClickListener(this::onCloseClick);
            }

            // 6. cardView点击
            if (this.cardView != null) {
                AdViewHelper.setClickListener((v) -> {
                                    if (listener != null) {
                                        listener.onTemplateClick(-1, -1);
                                    }
                                },
                        this.cardView
                );
            }

            // 7. closeButton3点击
            if (closeButton3 != null) {
                closeButton3.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onTemplateClick(-1, -1);
                    }
                });
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [BannerVideoContainer] setupClickListeners Failed: ", e));
        }
    }

    /**
     * 处理关闭逻辑
     */
    public final void onCloseClick(View v) {
        // The banner is closed before the presenter steps, so the close happens even if they
        // throw. A skip is reported only when playback had not completed, and the measurement
        // session ends only for the banner video ad type.
        if (listener != null) {
            IAdContainer adContainer = listener.listener;
            if (adContainer != null) {
                adContainer.closeBanner();
            }
            VideoPlayPresenter presenter = listener.presenter;
            try {
                BaseVideoView videoView = presenter.videoView;
                if (videoView != null && !videoView.completed) {
                    OmsdkUtils.reportSkip(presenter.componentContext);
                }
                AdResponse adResponse = presenter.adResponse;
                if (adResponse != null && adResponse.isBannerVideoAdType()) {
                    OmsdkUtils.finishSession(presenter.componentContext);
                }
                // Passing null drops every pending runnable and message on the presenter's main
                // handler, so no queued task runs after the close.
                presenter.mainHandler.removeCallbacksAndMessages(null);
                presenter.doAdCloseGeneral("button_click");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [VideoPlayPresenter] handleCloseClick Failed: ", e));
            }
        }
    }

    /**
     * 隐藏overlay和关闭原因视图
     */
    public final void onHideOverlay(View v) {
        // Acts on the handler's own container, which may be a different BannerVideoContainer from
        // this one; any other container type is left untouched, and exceptions are ignored.
        if (listener != null) {
            try {
                VideoContainer adContainer = listener.listener;
                if (adContainer instanceof BannerVideoContainer) {
                    BannerVideoContainer banner = (BannerVideoContainer) adContainer;
                    if (banner.closedView != null) {
                        banner.closedView.setVisibility(View.GONE);
                    }
                    if (banner.closeReasonView != null) {
                        banner.closeReasonView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 处理关闭按钮点击：展示关闭原因视图
     */
    public final void onFirstCloseClick(View v) {
        // A failed tracking call is only logged, and the close-reason view is still shown,
        // provided the handler's container is a BaseBannerContainer.
        if (listener != null) {
            VideoPlayPresenter presenter = listener.presenter;
            ComponentContext componentContext = presenter.componentContext;
            AdResponse adResponse = presenter.adResponse;
            try {
                TrackEventData event = new TrackEventData(adResponse, componentContext, "banner_first_close");
                TrackManager.getInstance().track(event);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [BannerVideoComponent] trackBannerContainerCreateSuccess Failed: ", e));
            }
            IAdContainer adContainer = listener.listener;
            if (adContainer instanceof BaseBannerContainer) {
                ((BaseBannerContainer) adContainer).showCloseReasonView();
            }
        }
    }

    /**
     * 处理模板点击
     */
    public final void onTemplateClick(View view) {
        // Stores -1, -1 as the click position before handleAdClick, and the TemplateClickListener
        // passed along tracks the same values.
        if (listener != null) {
            TouchHelper.saveClickCoordinates(listener.presenter.componentContext, -1.0F, -1.0F);
            VideoPlayPresenter presenter = listener.presenter;
            presenter.handleAdClick("template_click", new TemplateClickListener(presenter, -1.0F, -1.0F));
        }
    }

    /**
     * 处理 advertisersChoices 点击事件
     * 只触发JS事件和原生埋点，不执行跳转
     */
    public final void onAdChoicesClick(View v) {
        if (listener != null) {
            VideoPlayPresenter presenter = listener.presenter;
            try {
                // 1. 触发JS事件
                if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
                    presenter.hybridBridge.progressTracker.dispatchEvent("onNavClick", null);
                }

                // 2. 触发原生埋点事件（不执行跳转）
                MainThreadCallback callback = presenter.executor;
                // The request carries presenter.config under config; with no executor, the script
                // event is the only effect.
                if (callback != null) {
                    ApiRequest request = new ApiRequest();
                    request.eventName = "ad_choice_click";
                    request.params.put("config", presenter.config);
                    callback.execute(request);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [VideoPlayPresenter] handleAdvertisersChoicesClick Failed: ", e));
            }
        }
    }

    /**
     * 处理导航点击
     */
    public final void onNavClick(View v) {
        // Sends the same script event as onAdChoicesClick, then the presenter's
        // dravivan_choice_click tracking.
        if (listener != null) {
            VideoPlayPresenter presenter = listener.presenter;
            if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
                presenter.hybridBridge.progressTracker.dispatchEvent("onNavClick", null);
            }

            presenter.trackingClick("dravivan_choice_click", false);
        }
    }
}
