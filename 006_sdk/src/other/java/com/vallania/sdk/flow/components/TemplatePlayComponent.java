/*
 * Shows one video ad inside an AdActivity and reports what the viewer does with it. play() builds
 * the screen from the AdResponse in the FlowContext, binds the tagged controls, fills the
 * call-to-action card and asks the executor to prepare a player. The progress, state, error and
 * first-frame listener objects it hands over write back into this component's public fields. Those
 * fields are shared state: the countdown runnable, which reposts itself on the main-looper
 * handler, and the state listener both read and change paused, countdown, videoDuration and
 * skipEnabled. Clicks arrive through onViewClick, and the close button, a back press after the
 * skip delay, or playback completion each release the player and finish the component.
 */
package com.vallania.sdk.flow.components;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.BaseBroadcastReceiver;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.view.VideoPlayerView;
import com.vallania.sdk.base.manager.TimeManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoEventType;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiProvider;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.api.ApiResultCallback;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.api.VideoPlayerApiProvider;
import com.vallania.sdk.flow.api.ViewControlApiProvider;
import com.vallania.sdk.flow.callback.ImageLoadCallback;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.ComponentCallback;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.ComponentEvent;
import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.AdVideoTracker;
import com.vallania.sdk.utils.OmsdkMuteCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * TemplatePlayComponent - 视频展示组件
 */
@SceneComponent("template_play")
public class TemplatePlayComponent extends BaseViewComponent implements ComponentCallback, ViewControlApiProvider.ViewControlClickListener, AdActivityLifecycleReceiver.Listener {

    // ==========================================
    // 1. 状态变量定义 (State Variables)
    // ==========================================

    // 核心引用
    public FlowContext context;
    public FlowExecutor executor;
    public AdActivity activity;
    public AdResponse adResponse;
    /**
     * Created and registered in play() only when none is held; onActivityDestroyed unregisters it
     * and sets it back to null, so the next play() registers a new one.
     */
    public AdActivityLifecycleReceiver lifecycleReceiver;
    /**
     * Built at the end of a successful play() but not posted there; the state listener first runs
     * it on STARTED, and from then on it reposts itself every second.
     */
    public Runnable countdownTask;

    // 播放器相关
    public VideoPlayerView playerView;
    /**
     * Highest quartile step the progress listener has reported so far; it starts at 0, so the
     * first step that can be reported is 25.
     */
    public int lastProgressStep;
    /**
     * SystemClock.elapsedRealtime() taken at the latest STARTED state; the RELEASE state subtracts
     * it to report how long playback ran.
     */
    public long startTime;

    // 配置 & 标志位
    public JSONObject config;
    /**
     * Copied from the AdResponse in play(); when it is 0, onActivityResumed sends a first_frame
     * event.
     */
    public int impStandard = 1;
    /**
     * Read from the context key broadcast_id in play() and handed to the lifecycle receiver; -1
     * only until play() assigns it.
     */
    public long broadcastId = -1;
    /**
     * Set by the PAUSED state and cleared on the next STARTED; while it is true the countdown
     * runnable returns without reposting itself.
     */
    public boolean paused = false;
    /**
     * Starts true; play() recomputes it from the retry count, and the mute button toggles it.
     */
    public boolean muted = true;
    /**
     * Turns true once countdown drops below zero; until then handleBackPressed swallows back
     * presses and the close button stays hidden.
     */
    public boolean skipEnabled = false;

    // View 引用
    public FrameLayout containerView;
    public ImageView closeView;
    public ImageView volumeIcon;
    public ProgressBar progressBar;

    // 数据 & 工具
    public long videoDuration;
    /**
     * Seconds left before skipping is allowed, seeded from AdResponse.getCountdown() and lowered
     * by one on each countdown tick.
     */
    public long countdown;
    /**
     * Carries the countdown ticks on the main thread; removing callbacks from it is how close,
     * back press and activity destruction stop the countdown.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());


    // ==========================================
    // 2. 生命周期与播放控制 (Lifecycle & Control)
    // ==========================================

    @Override
    public final void play(FlowContext context, FlowExecutor executor, JSONObject config) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] start");

            // 1. 初始化上下文与引用
            this.componentConfig = config;
            this.context = context;
            this.executor = executor;
            this.config = config;

            // The activity is read from the context only when none is held yet, so a component
            // played again keeps its earlier activity until that activity is destroyed.
            if (this.activity == null) {
                this.activity = (AdActivity) context.get("activity");
            }

            // Unboxing the Long throws when broadcast_id is absent, which sends control to the
            // catch block below.
            this.broadcastId = (Long) context.get("broadcast_id");

            // 2. 检查 Activity 状态
            if (activity == null) {
                // 上报展示错误
                try {
                    this.context.flowManager.dispatchCallback("onShowError", ComponentError.create(ComponentError.SHOW_FAILED_MISSING_ACTIVITY));
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplatePlayComponent] Missing Activity: " + e);
                }
                // The throw moves control to the catch block, which reports a failed result to the
                // executor; activity.finish() is skipped there because activity is null.
                throw new Exception("AdActivity not found or already destroyed");
            }
            activity.component = this;
            //注册AdActivity生命周期监听
            if (lifecycleReceiver == null) {
                lifecycleReceiver = new AdActivityLifecycleReceiver(broadcastId, this);
                lifecycleReceiver.register((BaseBroadcastReceiver)lifecycleReceiver, activity.getApplicationContext());
            }

            // 3. 音量策略
            Integer retryCount = null;
            try {
                if (context.flowManager != null) {
                    retryCount = context.flowManager.retryCount;
                }
            } catch (Exception ignored) {}

            // Sound starts on only when the flow manager reports a retry count of exactly 1: a
            // count of 1 gives muted = false, while 0, 2 or an unavailable count give muted =
            // true.
            if (retryCount == null) {
                muted = true;
            } else {
                muted = retryCount != 1;
            }

            // 4. 布局加载策略
            ViewGroup parent = activity.container;
            // Views from an earlier play() are removed first, so the container holds a single ad
            // layout.
            parent.removeAllViews();
            adResponse = (AdResponse) context.get("show_ad");

            // This exact exception message is matched in the catch block to report
            // SHOW_FAILED_AD_INVALID instead of an internal error.
            if (adResponse == null) {
                throw new Exception("adResponse is null");
            }

            int orientation = adResponse.getOrt();
            impStandard = adResponse.getImpStandard();

            View view;
            // Orientation 2 selects the landscape layout; 1 and every other value, including 0,
            // fall back to portrait.
            switch (orientation) {
                case 1:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    view = activity.getLayoutInflater().inflate(R.layout.activity_zm_video_vertical, null);
                    break;
                case 2:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    view = activity.getLayoutInflater().inflate(R.layout.activity_zm_video_land_scape, null);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    view = activity.getLayoutInflater().inflate(R.layout.activity_zm_video_vertical, null);
                    break;
            }

            // 5. View 绑定与数据填充
            progressBar = view.findViewById(R.id.video_progress);

            // 上报广告加载
            TrackingApiProvider.trackEvent("trackAdLoad", context);

            // The layout must be attached and registerControlViews must run before playerParams is
            // built, because that call sets containerView, which is passed to the player under the
            // containerView key.
            parent.addView(view);

            // 初始化控制视图
            registerControlViews(view);

            // 初始化 UI
            volumeIcon = view.findViewById(R.id.ic_volume);
            // The icon is set from the muted value computed above, so it matches the isMute flag
            // the player receives.
            volumeIcon.setBackgroundResource(muted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);

            // Both values are seeded from the ad; videoDuration is later replaced by the player's
            // real duration on a fresh STARTED state.
            countdown = adResponse.getCountdown();
            TextView countTv = view.findViewById(R.id.tv_count);

            videoDuration = adResponse.getVideoDuration();

            // 加载素材信息
            assembleCtaArea(context, adResponse, view);

            // 6. 构建播放器参数 Map (回调)
            HashMap<String, Object> playerParams = new HashMap<>();

            // [关键] 传入 View 对象
            playerParams.put("containerView", containerView);
            // The player starts with the same mute state the volume icon shows.
            playerParams.put("isMute", muted);

            // 进度回调
            playerParams.put("progressListener", new TemplatePlayProgressListener(this, config));

            // 状态回调
            playerParams.put("stateChangeListener", new TemplatePlayStateListener(this, config));

            // 错误回调
            playerParams.put("errorListener", new TemplatePlayErrorListener(this, context, config));

            // 首帧回调
            playerParams.put("firstFrameListener", new TemplatePlayFirstFrameListener(this, config));

            // 7. 发送指令 (Prepare)
            TrackManager.getInstance().track(new TrackEventData("video_prepare", this.context).putData("video_url", adResponse.getMediaFile()));
            // prepare_player hands the parameter map to the executor; the listeners inside it are
            // the path by which player events come back into this component.
            ComponentEvent prepareEvent = new ComponentEvent();
            prepareEvent.name = "prepare_player";
            prepareEvent.params.put("config", config);
            prepareEvent.params.put("playerParams", playerParams);
            this.executor.sendEvent(prepareEvent);

            // 8. 倒计时 Runnable
            countdownTask = new TemplatePlayCountdownRunnable(this, countTv);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to play template", e);
            try {
                // Only the adResponse-null case maps to SHOW_FAILED_AD_INVALID; every other
                // failure, including a missing activity or broadcast id, reports
                // SHOW_FAILED_INTERNAL_ERROR.
                int errorCode = "adResponse is null".equals(e.getMessage()) ? ComponentError.SHOW_FAILED_AD_INVALID : ComponentError.SHOW_FAILED_INTERNAL_ERROR;
                this.context.flowManager.dispatchCallback("onShowError", ComponentError.create(errorCode));
                if (activity != null) activity.finish();
            } catch (Exception ignored) {}
            // This runs outside the inner try, so the executor receives a failed result even when
            // the dispatch or finish above threw.
            reportResult(executor, false, ComponentError.createCustomInternalMsg(ComponentError.SHOW_FAILED_INTERNAL_ERROR, "templatePlayComponent failed to play " + e.getMessage()), context);
        }
    }

    @Override
    public final void onActivityResumed() {
        //如果是impStandard 0则在此回调 first_frame
        if (impStandard == 0 && executor != null) {
            // Sent on each resume while impStandard is 0 and an executor is set.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"    >> [TemplatePlayComponent] callback by onActivityResumed!");
            ComponentEvent event = new ComponentEvent();
            event.name = "first_frame";
            event.params.put("config", config);
            executor.sendEvent(event);
        }
    }

    @Override
    public final void onActivityPaused() {}

    @Override
    public final void onActivityStarted() {}

    @Override
    public final void onActivityStopped() {}

    @Override
    public final void onActivityDestroyed() {
        // Removing every pending post stops the countdown chain, so no tick runs against the
        // destroyed activity's views.
        handler.removeCallbacksAndMessages(null);
        // The player is released through the registry's VideoPlayer provider directly rather than
        // through an executor event.
        ApiProvider videoProvider = ApiRegistry.instance.getProvider("VideoPlayer");
        if (videoProvider instanceof VideoPlayerApiProvider) {
            ((VideoPlayerApiProvider) videoProvider).invoke("release", null, null, context, false, null);
        }
        if (lifecycleReceiver != null) {
            lifecycleReceiver.unregister(lifecycleReceiver);
            lifecycleReceiver = null;
        }
        // Clearing the reference lets the next play() read a new activity from the context.
        activity = null;
    }

    @Override
    public final void onActivityCreated() {}

    @Override
    public final boolean handleBackPressed() {
        try {
            // Every path returns true, so the back press is always consumed; before skipEnabled
            // nothing else happens, and after it the player is released and the component finished
            // like the close button, though without its skip tracking and close video event.
            boolean intercept = !skipEnabled;
            if (intercept) return true;
            if (countdownTask != null) handler.removeCallbacks(countdownTask);
            ComponentEvent event = new ComponentEvent();
            event.name = "release_player";
            event.params.put("config", config);
            executor.sendEvent(event);
            TrackManager.getInstance().track(new TrackEventData("close", context).putData("close_type", "user_click"));
            executor.finishComponent();
            return true;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  handleBackPressed Failed: ", e));
            return true;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    // ==========================================
    // 3. 交互事件 (Interaction Events)
    // ==========================================

    @Override
    public final void onViewClick(View view, float x, float y) {
        if (view == null) return;
        Object tag;
        try {
            tag = view.getTag();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  onViewClick Failed: ", e));
            return;
        }
        if (tag == null) return;
        try {
            // The tag strings are the same names registerControlViews registers; any other tag
            // falls through the switch and is ignored.
            String type = String.valueOf(view.getTag());
            switch (type) {
                case "muteView":
                    try {
                        muted = !muted;
                        TrackManager.getInstance().track(new TrackEventData("m_sound_click", context).putData("is_muted", muted));
                        volumeIcon.setBackgroundResource(muted ? R.mipmap.vallania_ic_volume_off : R.mipmap.vallania_ic_volume_up);
                        if (executor != null) {
                            ComponentEvent event = new ComponentEvent();
                            event.name = "video_mute";
                            event.params.put("config", config);
                            event.params.put("isMute", muted);
                            event.params.put("video_event", muted ? VideoEventType.mute : VideoEventType.unmute);
                            executor.sendEvent(event);
                        }
                    } catch (Exception e) {
                        // Any failure in the toggle block leaves muted set to true, and the OMSDK
                        // update below still runs with that value.
                        muted = true; // Fall back to muted on failure
                    }
                    //注入omsdk的mute状态
                    try {
                        // OMSDK is given whatever muted holds after the block above, including the
                        // fallback value.
                        FlowContext flowContext = context;
                        boolean isMute = muted;
                        if (flowContext != null) {
                            OMSDKApiProvider omsdk = (OMSDKApiProvider) flowContext.get("om_sdk");
                            if (omsdk != null) {
                                omsdk.invoke("setMuteState", isMute, null, null, true, new OmsdkMuteCallback());
                            }
                        }
                    } catch (Exception ignored) {}
                    break;
                case "videoView":
                    // 点击视频
                    reportAdClick();
                    TrackManager.getInstance().track(new TrackEventData("click_player", context).putData("x", x).putData("y", y));
                    trackClick("template_click");
                    AdVideoTracker.trackClick(context);
                    break;
                case "ctaView":
                    // 点击按钮
                    reportAdClick();
                    trackClick("template_click");
                    break;
                case "closeView":
                    // 点击关闭
                    if (playerView != null && !playerView.completed) {
                        AdVideoTracker.trackSkip(context);
                    }
                    TrackManager.getInstance().track(new TrackEventData("close", context).putData("close_type", "user_click"));
                    if (countdownTask != null) handler.removeCallbacks(countdownTask);
                    // Order is close event, then release_player, then finishComponent; with no
                    // executor only the tracking above happens and the component stays open.
                    if (executor != null) {
                        ComponentEvent closeEvent = new ComponentEvent();
                        closeEvent.name = "video_event";
                        closeEvent.params.put("config", config);
                        closeEvent.params.put("video_event", VideoEventType.close);
                        executor.sendEvent(closeEvent);
                        ComponentEvent releaseEvent = new ComponentEvent();
                        releaseEvent.name = "release_player";
                        releaseEvent.params.put("config", config);
                        executor.sendEvent(releaseEvent);
                        executor.finishComponent();
                    }
                    break;
                case "brandView":
                    // 点击品牌图标
                    //上报品牌图标点击
                    trackClick("dravivan_choice_click");
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onResult(String actionId, Object result) {
        try {
            if (!"closeButton".equals(actionId)) return;

            if (activity != null) {
                // 结果过滤逻辑
                boolean isClickFinish = result == null || !(result instanceof Boolean) || !(Boolean)result;
                if (isClickFinish) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = "report_closeButton";
                    event.params.put("config", config);
                    executor.sendEvent(event);
                    activity.finish();
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  onResult Failed: ", e));
        }
    }

    // ==========================================
    // 4. 辅助方法与验证 (Helpers & Validations)
    // ==========================================

    /**
     * 注册控制视图
     */
    public final void registerControlViews(View rootView) {
        try {
            // Returning here binds no views, so containerView keeps its previous value, null on a
            // first play, when it goes into the player parameters.
            if (context == null) return;

            // 获取 ViewControlApiProvider
            ViewControlApiProvider viewControlProvider = (ViewControlApiProvider) context.get("view_control");
            if (viewControlProvider == null) return;

            // 注册视图点击监听器
            viewControlProvider.invoke("init", AdFlowConfig.getInstance().getViewControlConfig(), null, null, false, null);
            viewControlProvider.setClickListener(this);

            // 注册各个视图到 ApiProvider
            containerView = rootView.findViewById(R.id.container_video_view);
            // Each view is registered under the same string that onViewClick switches on.
            viewControlProvider.registerView("videoView", "videoView", containerView);
            containerView.setVisibility(View.VISIBLE);

            closeView = rootView.findViewById(R.id.ad_close);
            viewControlProvider.registerView("closeView", "closeView", closeView);
            // The close button starts hidden; the countdown runnable makes it visible once the
            // skip delay has passed.
            closeView.setVisibility(View.GONE);

            View volumeView = rootView.findViewById(R.id.volume_fra);
            viewControlProvider.registerView("muteView", "muteView", volumeView);

            View brandView = rootView.findViewById(R.id.vallania_icon);
            viewControlProvider.registerView("brandView", "brandView", brandView);

            // CTA View
            if (adResponse != null) {
                if (adResponse.getJsonBody() != null) {
                    View ctaView = rootView.findViewById(R.id.card_view);
                    if (context != null) context.put("ctaView", ctaView);
                    ctaView.setVisibility(View.VISIBLE);
                    viewControlProvider.registerView("ctaView", "ctaView", ctaView);
                } else {
                    RelativeLayout noAppView = rootView.findViewById(R.id.card_view_no_app);
                    if (context != null) context.put("ctaView", noAppView);
                    noAppView.setVisibility(View.VISIBLE);
                    viewControlProvider.registerView("ctaView", "ctaView", noAppView);
                }
            }

            // 添加到上下文
            if (context != null) {
                context.put("closeView", closeView);
                context.put("volumeView", volumeView);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  registerControlView Failed: ", e));
        }
    }

    /**
     * 填充 CTA 区域数据
     */
    public final void assembleCtaArea(FlowContext flowContext, AdResponse adResponse, View view) {
        // A null response leaves the layout as inflated.
        if (adResponse == null) return;
        try {
            JSONObject jsonObject = adResponse.getJsonBody();
            ImageView iconSmall = view.findViewById(R.id.video_bottom_icon_image);

            if (jsonObject != null) {
                // optString returns an empty string for a missing key, and empty values are
                // skipped, so the layout's own text stays in place.
                String title = jsonObject.optString("title");
                TextView tvTitle = view.findViewById(R.id.title);
                if (!TextUtils.isEmpty(title)) tvTitle.setText(title);

                String description = jsonObject.optString("description");
                TextView tvDescription = view.findViewById(R.id.description);
                if (!TextUtils.isEmpty(description)) tvDescription.setText(description);

                String ctaText = jsonObject.optString("cta_text");
                Button ctaButton = view.findViewById(R.id.cta_button);
                if (!TextUtils.isEmpty(ctaText)) ctaButton.setText(ctaText);

                // The image is downloaded with no callback, so this method never uses the result.
                String imageUrl = jsonObject.optString("image_url");
                HashMap<String, Object> map = new HashMap<>();
                map.put("file_url", imageUrl);
                // 使用 API 异步下载图片
                ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);callConfig.params = map;
                ApiRegistry.instance.execute(callConfig, flowContext, null);

                String iconUrl = jsonObject.optString("icon_url");
                fillIcon(iconUrl, iconSmall);
            } else {
                // Without a JSON body the no-app card gets a fixed button label and the bundled
                // default icon.
                RelativeLayout relativeLayout = view.findViewById(R.id.card_view_no_app);
                Button ctaButton = relativeLayout.findViewById(R.id.cta_button);
                ctaButton.setText("View More");
                iconSmall.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  assembleCtaAreaInfo Failed: ", e));
        }
    }

    public final void reportAdClick() {
        try {
            // A failing dispatch is only logged; the click_start tracking below still runs.
            context.flowManager.dispatchCallback("adClick", null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent] Failed send ad click: ", e));
        }
        TrackManager.getInstance().track(new TrackEventData("click_start", context).putData("click_start_time", TimeManager.instance.getCurrentTime()));
    }

    public final void trackClick(String phase) {
        try {
            // dravivan_choice_click goes to the engine only: no result callback and no Tracking API
            // call.
            if (phase.equals("dravivan_choice_click")) {
                if (executor != null) {
                    ComponentEvent event = new ComponentEvent();
                    event.name = phase;
                    event.params.put("config", config);
                    executor.sendEvent(event);
                }
                return;
            }
            //向引擎发送click事件，回调中上报最终点击地址
            if (executor != null) {
                ComponentEvent event = new ComponentEvent();
                event.name = phase;
                event.params.put("config", config);
                // The engine's reply to the click event is handled by TemplatePlayClickCallback.
                event.callback = new TemplatePlayClickCallback(this);
                executor.sendEvent(event);
            }

            FlowContext flowContext = context;
            ApiResultCallback listener = new TemplatePlayTrackCallback(this);
            // This early return is taken only when the context is null and the phase is empty
            // together.
            if (flowContext == null && TextUtils.isEmpty(phase)) return;
            // The phase name becomes the Tracking API method: template_click calls
            // @{Tracking.template_click()}, and its result goes to TemplatePlayTrackCallback.
            ApiCallConfig callConfig = new ApiCallConfig("@{Tracking." + phase + "()}", true);
            ApiRegistry.instance.execute(callConfig, flowContext, listener);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  trackingClick Failed: ", e));
        }
    }

    /**
     * 加载图标
     */
    public final void fillIcon(String iconUrl, ImageView iconView) {
        try {
            // An empty URL shows the bundled default icon at once without downloading.
            if (TextUtils.isEmpty(iconUrl)) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                return;
            }

            // For a non-empty URL the download result goes to ImageLoadCallback together with the
            // view and the same default icon resource.
            HashMap<String, Object> map = new HashMap<>();
            map.put("file_url", iconUrl);

            // 使用 API 异步下载图标
            ApiCallConfig callConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);callConfig.params = map;
            // 需要注册回调监听器
            ApiRegistry.instance.execute(callConfig, context, new ImageLoadCallback(activity, iconView, R.mipmap.vallania_end_card_app_icon_b));

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [TemplatePlayComponent]  fillIcon Failed: ", e));
        }
    }
}
