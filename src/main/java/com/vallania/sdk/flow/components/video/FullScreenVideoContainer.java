/*
 * Runs the full-screen video ad screen: a template layer made by TemplateFactory fills rootLayout,
 * and the container keeps references to that layer's views (video area, countdown, volume, close
 * button, CTA views). applyTemplateStyles fills styleMap from the template style, and
 * handleClickWithPolicy reads that map to drop clicks on views whose style sets clickable to 0.
 * Clicks either open the CTA popup or go to interactionListener and its presenter, and popup
 * openings are tracked through playbackCallback. switchTemplateLayer swaps the template at runtime
 * while moving the already playing content views into the new video area. destroy releases the
 * popup, dialog, pending main-thread callbacks and template.
 */
package com.vallania.sdk.flow.components.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.common.view.click.ClickDelegate;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.endcard.EndCardActions;
import com.vallania.sdk.flow.components.endcard.EndCardNavController;
import com.vallania.sdk.flow.components.endcard.EndCardProvider;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.ClickListener;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.components.video.popup.CtaInstallPopupController;
import com.vallania.sdk.flow.components.video.popup.ExitConfirmDialogPresenter;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.TemplateFactory;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridBridgeTemplate;
import com.vallania.sdk.flow.components.video.template.style.ComponentStyleManager;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.VideoInsetsController;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands views and UI hooks to the video playback flow and the end card; most view fields stay null
 * until a template has been inflated and bound.
 */
public final class FullScreenVideoContainer extends BaseFullscreenContainer implements VideoContainer, EndCardProvider {
    /**
     * CTA popup shared by container and CTA clicks; its eventHandler and presenter are set in
     * setInteractionListener and setPlaybackCallback.
     */
    public final CtaInstallPopupController ctaPopup = new CtaInstallPopupController();
    /**
     * Exit dialog whose messageView setRewardLeftTime rewrites while the dialog is shown.
     */
    public final ExitConfirmDialogPresenter exitConfirmPresenter = new ExitConfirmDialogPresenter();
    /**
     * Current template layer; inflateTemplateOverlay replaces it, and switchTemplateLayer and
     * destroy release it first.
     */
    public BaseTemplateLayer template;
    /**
     * Config of the current layout; switchTemplateLayer replaces it only after a rebuild that did
     * not throw.
     */
    public FullscreenContainerInitConfig initConfig;

    /**
     * Applies template styles and returns the per-view style map; reset before a rebuild and on
     * destroy.
     */
    public final ComponentStyleManager styleApplier = new ComponentStyleManager();
    /**
     * Attached to the video area, ad view and root after styling, and detached before any rebuild.
     */
    public final VideoInsetsController templateBinder = new VideoInsetsController();

    // 样式管理：用于点击事件的策略判断（Enabled/Visible）
    public final HashMap styleMap = new HashMap<>();
    /**
     * Bound to the main looper; destroy drops every pending callback and message on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    public FrameLayout videoContainer;
    public FrameLayout ctaContainer;
    public View adView;
    public ProgressBar progressBar;
    public TextView countdownText;
    public TextView rewardTimeText;
    public ImageView volumeIcon;
    public View volumeLayout;
    public ImageView brandIcon;
    public View disclaimerMenu;
    public DisclaimerView disclaimerView;
    public FrameLayout loadingContainer;
    /**
     * Read at click time by every bound listener, so replacing it redirects existing click
     * handlers without rebinding.
     */
    public VideoEventHandler interactionListener;
    /**
     * Without it no popup-open click is tracked.
     */
    public CtaPopupController playbackCallback;
    public ComponentContext flowContext;

    public FullScreenVideoContainer(AdActivity activity) {
        super(activity);
    }

    @Override
    public FrameLayout getContentLayout() {
        return container;
    }

    @Override
    public EndCardNavController getNavController() {
        return endCard;
    }

    /**
     * Builds a new adapter around the current listener on each call and returns null while no
     * listener is set.
     */
    @Override
    public EndCardActions getEndCardListener() {
        VideoEventHandler listener = interactionListener;
        return listener == null ? null : new VideoEndCardAdapter(listener);
    }

    @Override
    public ContainerCallback getContainerCallback() {
        return callback;
    }

    @Override
    public TemplateStyle getWidgetStyle() {
        return initConfig != null ? initConfig.templateStyle : null;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    /** The loading container (view_loading_container): a click's loading view goes there. */
    @Override
    public View getContainerView() {
        return loadingContainer;
    }

    /**
     * Prefers the activity's content layout and falls back to adView when the activity or that
     * layout is absent.
     */
    @Override
    public View getDisplayView() {
        if (activity != null && activity.contentLayout != null) {
            return activity.contentLayout;
        }
        return adView;
    }

    /**
     * Ignored in webOnlyPlayback mode, unlike showRewardTimeText, so web-only playback never shows
     * the countdown.
     */
    @Override
    public void showCountdownText(String text) {
        if (initConfig != null && initConfig.webOnlyPlayback) return;
        if (countdownText != null) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
        }
    }

    @Override
    public void showRewardTimeText(String text) {
        if (rewardTimeText != null) {
            rewardTimeText.setVisibility(View.VISIBLE);
            rewardTimeText.setText(text);
        }
    }

    @Override
    public void hideRewardTimeText() {
        if (rewardTimeText != null) {
            rewardTimeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideCountdownText() {
        if (countdownText != null) {
            countdownText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVolumeIcon(boolean isMute) {
        if (volumeIcon != null) {
            // Mute shows the volume-off image; unmuted shows volume-up.
            volumeIcon.setBackgroundResource(isMute ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);
        }
    }

    @Override
    public View getVolumeLayout() {
        return volumeLayout;
    }

    @Override
    public View getTemplateView() {
        return template != null ? template.layoutView : null;
    }

    @Override
    public View getCtaContainer() {
        return ctaContainer;
    }

    @Override
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }


    /**
     * 切换视频内置模版（运行时热切换，不影响已播放的视频内容）
     */
    public final void switchTemplateLayer(int defId) {
        // Declared outside the try so the finally block can still re-attach content views that a
        // failed rebuild left orphaned.
        ArrayList<View> preservedViews = new ArrayList<>();
        try {
            // webOnlyPlayback 模式直接跳过模板切换
            if (initConfig != null && initConfig.webOnlyPlayback) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[FullScreenVideoContainer] switchTemplateLayer skipped for webOnlyPlayback");
                return;
            }

            // 校验 defId 是否为合法模版 ID，不合法则降级为默认模板
            switch (defId) {
                case 1200:
                case 1201:
                case 1202:
                case 1203:
                case 1204:
                case 1205:
                case 1206:
                case 1207:
                case 1208:
                case 1209:
                case 1210:
                    break;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "[FullScreenVideoContainer] switchTemplateLayer: defId=" + defId
                                    + " is not a registered fallback template, fallback to 1200");
                    defId = HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
                    break;
            }

            // 0. 前置条件检查
            if (rootLayout == null || initConfig == null) {
                return;
            }



            // 1. 暂存 videoContainer 中已播放的视频/网页内容 view 并摘除
            if (videoContainer != null) {
                // Children are copied to the list before removeAllViews so the playing video or
                // web content survives clearing rootLayout.
                for (int i = 0; i < videoContainer.getChildCount(); i++) {
                    preservedViews.add(videoContainer.getChildAt(i));
                }
                videoContainer.removeAllViews();
            }

            // 2. 销毁当前模板实例（保留 videoContainer 中的内容）
            if (template != null) {
                // Released before inflating, since inflateTemplateOverlay overwrites the template
                // field and the old layer would otherwise never be released.
                template.release();
                template = null;
            }
            templateBinder.detach();
            styleApplier.reset();
            rootLayout.removeAllViews();

            // 4. 用新 defId 重建 config 副本并重新 inflate 模板布局
            FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
            builder.templateId = defId;
            builder.orientation = initConfig.orientation;
            builder.adPayload = initConfig.adPayload;
            builder.adExtras = initConfig.adExtras;
            builder.countdownHidden = initConfig.countdownHidden;
            builder.ctaConfig = initConfig.ctaConfig;
            builder.ctaCardInfo = initConfig.ctaCardInfo;
            builder.templateStyle = initConfig.templateStyle;
            builder.clickConfig = initConfig.clickConfig;
            FullscreenContainerInitConfig newConfig = new FullscreenContainerInitConfig(builder);

            // Sets template to the new layer, or leaves it null when the factory gives none; later
            // steps check for null.
            inflateTemplateOverlay(newConfig, rootLayout);

            // 5. 重新绑定所有模板 View 引用
            videoContainer = rootLayout.findViewById(R.id.container_video_view);
            ClickImageView closeBtn = rootLayout.findViewById(R.id.ad_close);
            countdownText = rootLayout.findViewById(R.id.tv_count);
            rewardTimeText = rootLayout.findViewById(R.id.tvRewardTime);
            volumeIcon = rootLayout.findViewById(R.id.ic_volume);
            volumeLayout = rootLayout.findViewById(R.id.volume_fra);
            progressBar = rootLayout.findViewById(R.id.video_progress);
            brandIcon = rootLayout.findViewById(R.id.vallania_icon);
            disclaimerMenu = rootLayout.findViewById(R.id.disclaimerMenu);
            // Looked up in adView, not rootLayout.
            disclaimerView = adView != null ? adView.findViewById(R.id.disclaimerLayout) : null;

            if (closeBtn != null) {
                // Hidden again after a rebuild until showCloseButton runs, and given a click
                // delegate built from the carried-over click settings.
                closeBtn.setVisibility(View.GONE);
                closeBtn.setClickDelegate(ClickDelegate.createFromSettings(newConfig.clickConfig));
            }
            closeButton = closeBtn;

            // The reward text is hidden in both branches; only the countdown depends on
            // countdownHidden.
            if (newConfig.countdownHidden) {
                if (countdownText != null) {
                    countdownText.setVisibility(View.GONE);
                }
                if (rewardTimeText != null) {
                    rewardTimeText.setVisibility(View.GONE);
                }
            } else {
                if (rewardTimeText != null) {
                    rewardTimeText.setVisibility(View.GONE);
                }
            }

            // 6. 摘除已播放的视频/网页内容，挂载到新 videoContainer
            if (videoContainer != null) {
                for (View view : preservedViews) {
                    // A view may still sit in an old parent; it is removed first because adding a
                    // view that has a parent throws.
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    videoContainer.addView(view);
                }
            }

            // 7. videoContainerView 回传给新 template
            if (template != null && videoContainer != null) {
                // Gives the new layer the video area that now holds the preserved content.
                template.attachTo(videoContainer);
            }

            // 8. 初始化新 templateLayer UI
            if (template != null) {
                template.bindTemplateFields(rootLayout, newConfig);
            }
            // Set before applyTemplateStyles so the styling pass runs with the insets binder as
            // its listener.
            styleApplier.applier.listener = templateBinder;

            // 9. 重新应用样式和尺寸适配
            applyTemplateStyles(newConfig);

            if (template != null) {
                Map unusedStyles = Collections.EMPTY_MAP;
                // Attached only when a layer exists, after styles have set view sizes.
                templateBinder.attach(videoContainer, adView, rootLayout);
            }

            // 10.应用顶部导航栏适配
            applyTopBarInsets();

            // 11. 将当前交互监听器重新绑定到新 template
            if (template != null && interactionListener != null) {
                // Replays the current listener to the new layer, since it was never told of it.
                template.onVideoEvent(interactionListener);
            }

            // 12. 重新绑定点击事件
            bindClickListeners();

            // 13. 更新 initConfig 引用（后续 switchTemplateLayer 校验依赖）
            initConfig = newConfig;

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "[FullScreenVideoContainer] switchTemplateLayer done, defId=" + defId);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("[FullScreenVideoContainer] switchTemplateLayer failed: ", e));
        } finally {
            // Content left without a parent after a switch with no new video container is kept on screen.
            for (View view : preservedViews) {
                // Views re-added to the new video area already have a parent and are skipped; only
                // orphans go straight into rootLayout so the content stays on screen.
                if (view.getParent() == null && rootLayout != null) {
                    rootLayout.addView(view);
                }
            }
        }
    }


    @Override
    public void destroy() {
        // Steps run in order inside one try, so a throw skips the remaining releases and the
        // clearing of both listeners.
        try {
            exitConfirmPresenter.release();
            ctaPopup.release();
            // A null token removes every pending callback and message, so no delayed UI work runs
            // after destroy.
            mainHandler.removeCallbacksAndMessages(null);
            styleApplier.reset();
            templateBinder.detach();
            styleMap.clear();
            if (template != null) {
                template.release();
                template = null;
            }
            playbackCallback = null;
            interactionListener = null;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] destroy dialog Failed: ", e));
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public final void inflateTemplateOverlay(FullscreenContainerInitConfig initConfig, FrameLayout container) {
        if (container == null) return;
        try {
            // The factory picks the layer from template id and orientation; a null result leaves
            // template null.
            template = TemplateFactory.create(initConfig.templateId, initConfig.orientation);
            if (template != null) {
                // A hybrid layer gets the flow context before init so init can use it.
                if (template instanceof HybridBridgeTemplate) {
                    ((HybridBridgeTemplate) template).context = flowContext;
                }
                template.init(container, callback, initConfig);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] inflateTemplateOverlay Failed: ", e));
        }
    }

    public final void applyTemplateStyles(FullscreenContainerInitConfig initConfig) {
        try {
            // Without a template style or adView nothing is applied, and styleMap keeps its
            // previous entries.
            if (initConfig.templateStyle != null && adView != null) {
                // Orientation value 2 selects landscape; any other value selects portrait.
                Orientation orientation = (initConfig.orientation == 2)
                        ? Orientation.LANDSCAPE
                        : Orientation.PORTRAIT;
                Set hiddenCtaTypes = resolveHiddenCtaTypes(initConfig);
                // The local map shadows the field; the field is cleared and refilled so lookups in
                // handleClickWithPolicy see only this pass's styles.
                HashMap styleMap = styleApplier.applyStyles(
                        adView,
                        rootLayout,
                        initConfig.templateStyle,
                        orientation,
                        hiddenCtaTypes);
                this.styleMap.clear();
                this.styleMap.putAll(styleMap);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] applyTemplateStyles Failed: ", e));
        }
    }

    /**
     * For 1201 to 1203 only cta_card can be hidden, when no card info exists, and ctaConfig is not
     * checked. Other ids with a ctaConfig hide cta_card only for 1200 with an empty front title.
     * With no ctaConfig all four CTA views are hidden. For example, id 1205 with a null ctaConfig
     * returns cta_card, cta_banner, cta_button and cta_pop.
     */
    public static Set resolveHiddenCtaTypes(FullscreenContainerInitConfig config) {
        if (config.templateId == 1201 || config.templateId == 1202 || config.templateId == 1203) {
            if (config.ctaCardInfo == null) {
                HashSet hidden = new HashSet<>(1);
                hidden.add("cta_card");
                return hidden;
            }
            // Collections.EMPTY_SET is immutable, so callers must not add to the returned set.
            return Collections.EMPTY_SET;
        }
        if (config.ctaConfig != null) {
            if (config.templateId == 1200 && TextUtils.isEmpty(config.ctaConfig.frontTitle)) {
                HashSet hidden = new HashSet<>(1);
                hidden.add("cta_card");
                return hidden;
            }
            return Collections.EMPTY_SET;
        }
        HashSet hidden = new HashSet<>(4);
        hidden.add("cta_card");
        hidden.add("cta_banner");
        hidden.add("cta_button");
        hidden.add("cta_pop");
        return hidden;
    }

    public final void bindClickListeners() {
        // Nothing is bound without adView, even if template views exist.
        if (adView == null) {
            return;
        }
        try {
            if (closeButton != null) {
                // The lambda reads interactionListener when clicked, so a skip with no listener
                // set does nothing.
                closeButton.setOnClickListener(v -> {
                    VideoEventHandler listener = interactionListener;
                    if (listener != null) {
                        listener.onSkip();
                    }
                });
            }

            if (volumeLayout != null) {
                volumeLayout.setOnClickListener(v -> {
                    VideoEventHandler listener = interactionListener;
                    if (listener != null) {
                        listener.toggleMute();
                    }
                });
            }

            // Banner and card pass true, so while the popup is enabled they open it at the view's
            // centre; the other three always go to onTemplateClick.
            bindTemplateCtaClickListener("cta_banner", true);
            bindTemplateCtaClickListener("cta_card", true);
            bindTemplateCtaClickListener("cta_pop", false);
            bindTemplateCtaClickListener("accessory", false);
            bindTemplateCtaClickListener("cta_button", false);

            if (videoContainer != null) {
                // Gated under the key container_video_view, so a style with that key and clickable
                // 0 blocks video-area taps.
                AdViewHelper.setTouchCallback(videoContainer, (ClickListener) (v, x, y) -> handleClickWithPolicy(() -> {
                    handleContainerClick(x, y);
                }, "container_video_view"));
            }

            if (brandIcon != null) {
                brandIcon.setOnClickListener(this::onChoiceClick);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] setupClickListeners Failed: ", e));
        }
    }

    public final void handleContainerClick(float x, float y) {
        // While the popup is enabled, a tap only opens it at the touch point and reports that; no
        // ad click is made.
        if (ctaPopup.ctaPopEnabled) {
            reportCtaPopupOpenClick(x, y, "container_video_view");
            ctaPopup.show(x, y, null);
            return;
        }

        VideoEventHandler listener = interactionListener;
        if (listener != null) {
            // Coordinates are saved on the component context before handleAdClick so the click
            // handling can read them.
            TouchHelper.saveClickCoordinates(listener.presenter.componentContext, x, y);
            VideoPlayPresenter presenter = listener.presenter;
            presenter.handleAdClick("template_click", new TemplateClickListener(presenter, x, y));
        }
    }

    public final void bindTemplateCtaClickListener(String cfgType, boolean isGlobal) {
        try {
            if (rootLayout == null) return;

            // The view id is resolved from the type name at runtime; 0 means the package has no id
            // with that name.
            int id = rootLayout.getResources().getIdentifier(
                    cfgType,
                    "id",
                    rootLayout.getContext().getPackageName()
            );
            if (id == 0) return;

            // Searched in rootLayout, so a template without this view simply gets no listener.
            View ctaView = rootLayout.findViewById(id);
            if (ctaView != null) {
                AdViewHelper.setTouchClickListener(ctaView, (ClickListener) (v, x, y) -> handleClickWithPolicy(() -> handleCtaTouch(x, y, isGlobal, v, cfgType), cfgType));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] bindTemplateCtaClickListener Failed: ", e));
        }
    }

    public final void handleCtaTouch(float x, float y, boolean ignoreGlobal, View view, String type) {
        // The popup is anchored at the view's centre, but the report carries the raw touch point.
        // For example, a view at screen (100, 1500) sized 880 by 200 anchors the popup at (540,
        // 1600).
        if (ignoreGlobal && ctaPopup.ctaPopEnabled) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            float triggerX = location[0] + view.getWidth() / 2.0F;
            float triggerY = location[1] + view.getHeight() / 2.0F;
            reportCtaPopupOpenClick(x, y, type);
            ctaPopup.show(triggerX, triggerY, null);
            return;
        }
        VideoEventHandler listener = interactionListener;
        if (listener != null) {
            listener.onTemplateClick(x, y);
        }
    }

    public final void handleClickWithPolicy(Runnable action, String viewType) {
        if (action == null) return;
        try {
            // A missing entry or a null clickable allows the click; only an explicit 0 blocks it.
            ComponentStyle style = (ComponentStyle) this.styleMap.get(viewType);
            if (style != null && style.clickable != null && style.clickable == 0) {
                return; // Click disabled for this view
            }
            // Default: Allowed (Enabled or not specified)
            action.run();
        } catch (Exception e) {
            // Exceptions thrown by the action itself are also caught and logged here.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullScreenVideoContainer] handleClickWithPolicy Failed: ", e));
        }
    }

    /**
     * The report is always sent first. When either coordinate is -1 the popup opens at the centre
     * of rootLayout, or of videoContainer when rootLayout is null. For example, a root at screen
     * (0, 40) sized 1080 by 1920 gives (540, 1000). With neither view it opens at (0, 0).
     */
    public final void handleTouchWithCallback(float x, float y, String viewType, Runnable action) {
        reportCtaPopupOpenClick(x, y, viewType);
        if (x != -1f && y != -1f) {
            ctaPopup.show(x, y, action);
            return;
        }
        float centerX = 0f;
        float centerY = 0f;
        View container = rootLayout != null ? rootLayout : videoContainer;
        if (container != null) {
            int[] location = new int[2];
            container.getLocationOnScreen(location);
            centerX = location[0] + container.getWidth() / 2f;
            centerY = location[1] + container.getHeight() / 2f;
        }
        ctaPopup.show(centerX, centerY, action);
    }

    public final void reportCtaPopupOpenClick(float x, float y, String viewType) {
        CtaPopupController callback = playbackCallback;
        if (callback == null) {
            return;
        }
        String clickPosition;
        // Types without their own position, such as cta_pop and cta_button, are reported as
        // click_fullscreen_video.
        if ("container_video_view".equals(viewType)) {
            clickPosition = "click_fullscreen_video";
        } else if ("cta_card".equals(viewType)) {
            clickPosition = "click_fullscreen_cta_card";
        } else if ("cta_banner".equals(viewType)) {
            clickPosition = "click_fullscreen_cta_banner";
        } else if ("accessory".equals(viewType)) {
            clickPosition = "click_fullscreen_accessory";
        } else if ("ctaView".equals(viewType)) {
            clickPosition = "click_hybrid_cta_view";
        } else {
            clickPosition = "click_fullscreen_video";
        }
        VideoPlayPresenter presenter = callback.presenter;
        try {
            TrackManager.getInstance()
                    .track(new TrackEventData(presenter.componentContext, "click_open_cta_pop").putData("x", Float.valueOf(x))
                    .putData("y", Float.valueOf(y)).putData("click_position", clickPosition));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] reportCtaPopupOpenClick Failed: ", e));
        }
    }

    public final void onChoiceClick(View v) {
        VideoEventHandler listener = interactionListener;
        if (listener != null) {
            VideoPlayPresenter presenter = listener.presenter;
            // The nav event reaches the hybrid bridge only when both the bridge and its tracker
            // exist, while the click is always tracked.
            if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
                presenter.hybridBridge.progressTracker.dispatchEvent("onNavClick", null);
            }
            presenter.trackingClick("dravivan_choice_click", false);
        }
    }

    public final void applyTopBarInsets() {
        // 特殊模板跳过顶部适配
        if (template != null && template.isSpecialLayer()) {
            return;
        }
        View root = rootLayout;
        if (root == null) {
            return;
        }
        try {
            View topBar = root.findViewById(R.id.video_header_view);
            if (topBar == null) {
                return;
            }

            ViewGroup.LayoutParams lp = topBar.getLayoutParams();
            // A header that fills its parent's height is left alone.
            if (lp != null && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return;
            }

            // Adds the top margins of the header and of each ancestor below root. For example, a
            // header margin of 12 inside a parent with margin 8 gives 20. If root is not an
            // ancestor, the walk goes on to the top of the hierarchy.
            int offset = 0;
            View current = topBar;
            while (current != null && current != root) {
                ViewGroup.LayoutParams params = current.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    offset += ((ViewGroup.MarginLayoutParams) params).topMargin;
                }
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }

            HeaderViewHelper.applyTopInset(topBar, offset, 0, new View[]{topBar});
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [TopBarInsetsApplier] apply failed: ", t));
        }
    }

    @Override
    public void setInteractionListener(VideoEventHandler listener) {
        this.interactionListener = listener;
        // The popup gets the same handler so its actions reach the current listener.
        this.ctaPopup.eventHandler = listener;
        // Rebound so the listeners also exist when this runs before any template is bound,
        // provided adView is set.
        bindClickListeners();
        if (template != null) {
            template.onVideoEvent(listener);
        }
    }

    @Override
    public void setPlaybackCallback(CtaPopupController callback) {
        this.playbackCallback = callback;
        this.ctaPopup.presenter = callback;
    }

    @Override
    public FrameLayout getVideoContainer() {
        return videoContainer;
    }

    @Override
    public void showCloseButton() {
        // No close button while the mini end card is shown; otherwise the end card is reset first.
        if (endCard != null && endCard.miniShown) return;
        if (endCard != null) {
            endCard.reset();
        }
        if (closeButton != null) {
            View header = rootLayout != null ? rootLayout.findViewById(R.id.video_header_view) : null;
            View closeLayout = rootLayout != null ? rootLayout.findViewById(R.id.close_layout) : null;
            // 确保关闭按钮容器在最上层
            if (closeLayout != null) {
                if (closeLayout.getVisibility() != View.VISIBLE) {
                    closeLayout.setVisibility(View.VISIBLE);
                }
                // The header is raised before the close layout, so the close layout ends up above
                // the header.
                if (header != null) {
                    header.bringToFront();
                }
                closeLayout.bringToFront();
                closeLayout.requestLayout();
            }

            closeButton.setVisibility(View.VISIBLE);
            ((View) closeButton).bringToFront();
            ((View) closeButton).requestLayout();


        }
    }

    @Override
    public void showExitConfirm(ExitConfirmCallback callback) {
        // The CTA popup is dismissed first so it does not stay over the exit dialog.
        ctaPopup.dismissForExit();
        exitConfirmPresenter.show(activity, initConfig, callback);
    }

    @Override
    public void setRewardLeftTime(boolean isReward, int times) {
        ExitConfirmDialogPresenter presenter = exitConfirmPresenter;
        try {
            TextView messageView = presenter.messageView;
            if (messageView != null) {
                // Rewarded mode shows the default description and ignores times.
                if (isReward) {
                    messageView.setText(AdSettingManager.INSTANCE.getInterstitialSetting().confirmDefaultDescription);
                    return;
                }
                String tip = AdSettingManager.INSTANCE.getInterstitialSetting().confirmDescription;
                if (TextUtils.isEmpty(tip)) {
                    tip = "Watch & to earn your reward!";
                }
                // Every & becomes the seconds text, but only the first one gets the colour span.
                // For example, "Watch & to earn your reward!" with times 5 becomes "Watch 5S to
                // earn your reward!" with the span over indices 6 to 8.
                if (!TextUtils.isEmpty(tip) && tip.contains("&")) {
                    String seconds = times + "S";
                    String text = tip.replace("&", seconds);
                    int start = tip.indexOf("&");
                    int end = start + seconds.length();
                    SpannableString spannable = new SpannableString(text);
                    // The span is set only when it fits inside the new text.
                    if (end <= text.length()) {
                        spannable.setSpan(new ForegroundColorSpan(-16776961), start, end, 33);
                    }
                    presenter.messageView.setText(spannable);
                    return;
                }
                presenter.messageView.setText(tip);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ExitConfirmDialogPresenter] setRewardLeftTime Failed: ", e));
        }
    }


}
