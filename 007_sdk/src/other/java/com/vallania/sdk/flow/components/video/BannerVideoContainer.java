/*
 * Fills in a banner video ad's views and routes their clicks to a BannerVideoActions object and
 * its VideoPlayPresenter. assembleViews reads a BannerContainerInitConfig to show or hide the
 * choice controls and the CTA card. The advertisers-choices icon is fetched by passing a storage
 * download call to containerCallback. setPresenter stores the actions and then binds every click
 * listener. It reads advertisersChoicesView and cardView, which only assembleViews sets, so
 * calling it first leaves those two views without handlers. Close, hide, replay and choice clicks
 * reach the presenter, the OM SDK session or the flow executor.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.callback.IconLoadRequest;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.components.helper.ViewActivityUtils;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.HashMap;
import java.util.Map;

public final class BannerVideoContainer extends BaseBannerContainer implements VideoContainer {
    public BannerVideoActions actions;
    public ImageView advertisersChoicesView;
    public View cardView = null;
    public FrameLayout layout;
    public View clickArea;

    public BannerVideoContainer() {
    }

    @Override
    public final Activity getActivity() {
        // Copied to a local so the null check and the lookup use the same reference; returns null
        // until an ad view is attached.
        View adView = this.adView;
        return adView != null ? ViewActivityUtils.findActivity(adView) : null;
    }

    /**
     * Runs as two separate try blocks, choice controls first and then the CTA card. A null view
     * does nothing, and a null config hides the choice button, the icon and the card.
     */
    public final void assembleViews(View view, BannerContainerInitConfig config) {
        if (view != null) {
            // ---------  控制按钮区域  --------

            // Choice 按钮
            try {
                if (this.choiceButton != null) {
                    // Only an explicit choicesVisible flag shows the button; a missing config
                    // counts as hidden.
                    boolean visible = (config != null && config.choicesVisible);
                    this.choiceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                }

                // banner choices icon
                advertisersChoicesView = view.findViewById(R.id.banner_advertisers_choices);
                // Null when the inflated layout has no element with this id, and then icon
                // handling is skipped.
                if (advertisersChoicesView != null) {
                    // Only the first icon is used. If that icon is null or has an empty static
                    // resource, the view keeps whatever visibility the layout gave it instead of
                    // being hidden.
                    if (config != null && config.choiceIcons != null && config.choiceIcons.length > 0) {
                        try {
                            Icon icon = config.choiceIcons[0];  // 取第一个作为主图标
                            if (icon != null && !TextUtils.isEmpty(icon.getStaticResource())) {
                                advertisersChoicesView.setVisibility(View.VISIBLE);
                                fillIcon(icon.getStaticResource(), advertisersChoicesView);
                            }
                        } catch (Exception e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoContainer] assembleAdvertisersChoices Failed: " + e);
                        }
                    } else {
                        advertisersChoicesView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // a failure here also skips the CTA area
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerVideoContainer] assembleCtaAreaInfo Failed: ", e));
                return;
            }

            // CtaArea 区域
            try {
                // Re-read on every call, so cardView always reflects the most recent layout and is
                // null if the layout lacks the card.
                this.cardView = view.findViewById(R.id.banner_card_view);
                boolean ctaVisible = (config != null && config.ctaConfig != null);
                if (ctaVisible) {
                    BannerContainerInitConfig.CtaConfig ctaConfig = config.ctaConfig;
                    if (ctaConfig != null) {
                        // Each empty field leaves the layout's default text in place, and each
                        // missing TextView or Button is skipped on its own.
                        if (!TextUtils.isEmpty(ctaConfig.title)) {
                            TextView title = view.findViewById(R.id.banner_title);
                            if (title != null) title.setText(ctaConfig.title);
                        }

                        if (!TextUtils.isEmpty(ctaConfig.description)) {
                            TextView desc = view.findViewById(R.id.banner_description);
                            if (desc != null) desc.setText(ctaConfig.description);
                        }
                        if (!TextUtils.isEmpty(ctaConfig.buttonText)) {
                            Button btn = view.findViewById(R.id.banner_cta_button);
                            if (btn != null) btn.setText(ctaConfig.buttonText);
                        }
                        // The card is shown whenever ctaConfig exists, even if all three texts are
                        // empty.
                        if (this.cardView != null) {
                            this.cardView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (this.cardView != null) {
                        this.cardView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerVideoContainer] assembleCtaAreaInfo Failed: ", e));
            }
        }
    }

    /**
     * An empty URL hides the target view. Otherwise the method builds a storage-download call
     * whose only param is file_url and hands it to containerCallback with an IconLoadRequest bound
     * to the view. Without a callback nothing is requested and the view is left unchanged.
     */
    public final void fillIcon(String imageUrl, ImageView imageView) {
        try {
            if (TextUtils.isEmpty(imageUrl)) {
                imageView.setVisibility(View.GONE);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("file_url", imageUrl);

            ApiCallConfig apiCallConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
            apiCallConfig.params = params;

            if (this.containerCallback != null) {
                this.containerCallback.execute(apiCallConfig, new IconLoadRequest(imageView.getContext(), imageView));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerVideoContainer] fillIcon Failed: ", e));
        }
    }

    public final void setupClickListeners() {
        // Without an ad view no listener is attached at all, not even on the other controls.
        if (this.adView == null) return;

        // One try covers all the bindings, so an exception stops every binding after the one that
        // threw.
        try {
            if (this.choiceButton != null) {
                this.choiceButton.setOnClickListener(this::handleChoiceClick);
            }

            if (this.advertisersChoicesView != null) {
                this.advertisersChoicesView.setOnClickListener(this::handleAdvertisersChoicesClick);
            }

            if (this.adView != null) {
                // Taps on the ad view, the CTA card and clickArea all call detachListener.
                this.adView.setOnClickListener((v) -> {
                    if (this.actions != null) {
                        this.actions.detachListener();
                    }

                });
            }

            if (this.layout != null) {
                // The layout gets its replay handler through AdClickUtils rather than a plain
                // setOnClickListener.
                AdClickUtils.bindClickListener(this::handleReplayClick, this.layout);
            }

            if (this.skipButton != null) {
                // The skip and end buttons both close the banner in the same way.
                this.skipButton.setOnClickListener((v) -> {
                    if (this.actions != null) {
                        this.actions.closeBanner();
                    }

                });
            }

            if (this.endButton != null) {
                this.endButton.setOnClickListener((v) -> {
                    if (this.actions != null) {
                        this.actions.closeBanner();
                    }

                });
            }

            if (this.hideButton != null) {
                this.hideButton.setOnClickListener(this::handleHideClick);
            }

            if (this.closeButton != null) {
                this.closeButton.setOnClickListener(this::handleCloseClick);
            }

            if (this.cardView != null) {
                AdClickUtils.bindClickListener((v) -> {
                    if (this.actions != null) {
                        this.actions.detachListener();
                    }

                }, this.cardView);
            }

            if (this.clickArea != null) {
                this.clickArea.setOnClickListener((v) -> {
                    if (this.actions != null) {
                        this.actions.detachListener();
                    }

                });
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerVideoContainer] setupClickListeners Failed: ", e));
        }

    }

    /**
     * First notifies the container listener, then works on the presenter's OM SDK session. A
     * player that is not yet prepared reports a skip, and a banner video ad destroys its session.
     * All pending handler work is then dropped and a button_click event is reported.
     */
    public final void handleCloseClick(View view) {
        if (this.actions != null) {
            if (this.actions.containerListener != null) {
                this.actions.containerListener.onCloseClick();
            }

            VideoPlayPresenter presenter = this.actions.presenter;

            try {
                // -------------------- Adts事件 --------------------
                if (presenter.videoPlayerView != null && !presenter.videoPlayerView.prepared) {
                    OmsdkUtils.sendSkipped(presenter.adSession);
                }
                if (presenter.adResponse != null && presenter.adResponse.isBannerVideoAdType()) {
                    // banner 广告时候，如果用户点击closeButton关闭后必须销毁此session次播放session和资源
                    OmsdkUtils.destroySession(presenter.adSession);
                }
                // A null token removes every pending callback and message, so no queued playback
                // step runs after the close.
                presenter.handler.removeCallbacksAndMessages(null);
                presenter.reportEvent("button_click");
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [VideoPlayPresenter] handleCloseClick Failed: ", e));
            }

        }
    }

    /**
     * Hides the hideable view and end button of whichever BannerVideoContainer is registered as
     * the actions' container listener, which need not be this instance. Any other listener type is
     * ignored, and exceptions are swallowed without logging.
     */
    public final void handleHideClick(View view) {
        if (this.actions == null) return;

        try {
            if (this.actions.containerListener instanceof BannerVideoContainer) {
                View hideable = ((BannerVideoContainer) this.actions.containerListener).hideableView;
                if (hideable != null) {
                    hideable.setVisibility(View.GONE);
                }
                View end = ((BannerVideoContainer) this.actions.containerListener).endButton;
                if (end != null) {
                    end.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void handleReplayClick(View v) {
        if (this.actions != null) {
            VideoPlayPresenter presenter = this.actions.presenter;
            // Replay sends the presenter a new PlaybackCommand with both float arguments set to
            // zero.
            presenter.execute(new PlaybackCommand(presenter, 0f, 0f));
        }
    }

    public final void handleAdvertisersChoicesClick(View v) {
        if (this.actions != null) {
            VideoPlayPresenter presenter = this.actions.presenter;

            try {
                FlowExecutor executor;
                // Nothing is sent when the presenter has no flow executor. Otherwise an
                // ad_choice_click event carrying the presenter's extraJson under the key config is
                // dispatched.
                if ((executor = presenter.flowExecutor) != null) {
                    EventMessage message;
                    (message = new EventMessage()).type = "ad_choice_click";
                    message.data.put("config", presenter.extraJson);
                    executor.dispatch(message);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [VideoPlayPresenter] handleAdvertisersChoicesClick Failed: ", e));
            }

        }
    }

    public final void handleChoiceClick(View v) {
        if (this.actions != null) {
            VideoPlayPresenter presenter = this.actions.presenter;
            // Reports the choice click through the two-argument reportEvent, passing false.
            presenter.reportEvent("dravivan_choice_click", false);
        }
    }

    @Override
    public final FrameLayout getLayout() {
        return this.layout;
    }

    @Override
    public final View getAdView() {
        return this.adView;
    }

    @Override
    public final View getCardView() {
        return this.cardView;
    }

    @Override
    public final void onVisibilityChanged(int visibility) {
    }

    @Override
    public final void setPresenter(BannerVideoActions actions) {
        this.actions = actions;
        this.setupClickListeners();
    }
}
