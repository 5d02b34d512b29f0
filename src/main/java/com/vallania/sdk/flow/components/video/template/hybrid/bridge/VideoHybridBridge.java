/*
 * Receives calls from an H5 hybrid template's JS bridge and turns them into actions on the video
 * presenter, the container view and the tracking pipeline. Most handlers first log the call
 * through logHybridCall. They then either hand off to the presenter's WebOnlyPlaybackController
 * when one is set, or change presenter fields directly and dispatch "video_pause" or "video_start"
 * requests through the presenter's executor. Click, reward, close and visibility handlers read and
 * write shared presenter state such as paused, overlayState and countdownSkipped, and read click
 * coordinates kept in the ComponentContext under "click_x" and "click_y". interactionListener and
 * progressTracker are public fields assigned from outside, and the steps that need them are
 * skipped while they are null. Metrics and tracker URL calls are submitted to the IO pool instead
 * of running on the calling thread.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ThreadPoolManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.view.BaseVideoView;
import com.vallania.sdk.base.common.video.view.PauseType;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateState;
import com.vallania.sdk.flow.components.video.template.hybrid.WebOnlyPlaybackController;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.components.video.VideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainerHolder;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoEventHandler;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * H5 混合模板的 JS Bridge 实现
 */
public final class VideoHybridBridge implements ClickSuccessNotifier, HybridBridgeCallbacks {

    /**
     * Every handler reads or mutates this presenter, and whether its hybridController is set
     * decides if a call is delegated or handled here.
     */
    public final VideoPlayPresenter presenter;
    public final VideoContainer component;
    public final ComponentContext context;
    public final AdResponse adResponse;

    /**
     * Assigned from outside and cast to VideoEventHandler wherever it is used, so it must hold
     * that type once set.
     */
    public VideoContainerHolder interactionListener;

    /**
     * Supplies the progress interval config, the progressAnchorMs throttle state and the callback
     * invoker used to call back into H5. While it is null, notifyClickSuccess and
     * reportVideoProgress do nothing.
     */
    public BridgeBinding progressTracker;

    /** 发送 track 事件 */
    public void trackEvent(String event, String extra) {
        // Parses extra as a JSON object and copies each key whose value is neither null nor
        // JSONObject.NULL into the event's extra data. For example, {"a":1,"b":null} adds only
        // "a". Malformed JSON is swallowed, so the event is still sent without extras.
        TrackEventData eventData = new TrackEventData(this.context, event);
        if (!TextUtils.isEmpty(extra)) {
            try {
                final JSONObject ext = new JSONObject(extra);
                final Iterator<String> it = ext.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    final Object value = ext.opt(key);
                    if (value != null && value != org.json.JSONObject.NULL) {
                        eventData.putExtraData(key, value);
                    }
                }
            } catch (Throwable ignore) {}
        }
        TrackManager.getInstance().track(eventData);
    }


    public VideoHybridBridge(VideoPlayPresenter presenter, VideoContainer component,
                         ComponentContext context, AdResponse adResponse) {
        this.presenter = presenter;
        this.component = component;
        this.context = context;
        this.adResponse = adResponse;
    }

    @Override
    public String getV3Params() {
        logHybridCall("getV3Params", null);
        return V3ParamsBuilder.build(adResponse, context);
    }

    @Override
    public void getRequest(String requestId, String urls, String body, String headers,
                           String method, HybridJsBridge callback) {
        logHybridCall("getRequest", "cacheKey=" + requestId + " url=" + urls + " callbackId=" + method);
        // The strings are passed through unchanged, but the callback goes in third position here,
        // ahead of body, headers and method.
        WebRequestDispatcher.dispatch(requestId, urls, callback, body, headers, method, context);
    }

    @Override
    public BridgeResult onReward() {
        logHybridCall("reward", null);
        try {
            // A stopped or released controller means the web-only session is over. In that case
            // the reward is refused with code 105, and grantReward is never called. When there is
            // no controller, the grant goes ahead.
            final WebOnlyPlaybackController controller = presenter.hybridController;
            if (controller != null && (controller.stopped || controller.released)) {
                return new BridgeResult("hybrid webOnly session inactive", 105, false);
            }
            // On success, the controller's reward timer is stopped. For reward hybrid templates,
            // the overlay's ended flag and label are also reset before the overlays are redrawn.
            final BridgeResult result = presenter.grantReward();
            if (result.success) {
                if (presenter.hybridController != null) {
                    presenter.hybridController.rewardTimer.stop();
                }
                if (HybridTemplateRules.isRewardHybridTemplate(presenter.adResponse)) {
                    presenter.overlayState.ended = false;
                    presenter.overlayState.label = "";
                }
                presenter.refreshContainerOverlays();
            }
            return result;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridGrantReward Failed: ", e));
        }
        // Reached only after an exception. Code 200 sets this case apart from the inactive-session
        // code 105.
        return new BridgeResult("reward grant failed", 200, false);
    }

    @Override
    public void onClose() {
        logHybridCall("close", null);
        // The H5 close is forwarded to the listener as a skip. Without a listener, only the log
        // line is written.
        if (interactionListener != null) {
            ((VideoEventHandler) interactionListener).onSkip();
        }
    }

    @Override
    public void onNavClick() {
        // 仅记录日志
        logHybridCall("navClick", null);
    }

    @Override
    public void onDismiss() {
        logHybridCall("pauseVideo", null);
        // When a controller exists, the call is delegated with the H5 state and the method
        // returns. Otherwise the presenter is marked paused and a "video_pause" request with
        // config and PauseType.Other is dispatched. If the executor is null, only the flag
        // changes.
        final WebOnlyPlaybackController controller = presenter.hybridController;
        if (controller != null) {
            controller.addLifecycleListener(HybridTemplateState.H5);
            return;
        }
        presenter.paused = true;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] pause video ");
        final MainThreadCallback executor = presenter.executor;
        if (executor != null) {
            final ApiRequest request = new ApiRequest();
            request.name = "video_pause";
            request.params.put("config", presenter.config);
            request.params.put("pause_type", PauseType.Other);
            executor.dispatch(request);
        }
    }

    @Override
    public void onPause() {
        logHybridCall("resumeVideo", null);
        // Mirrors onDismiss. When a controller exists, a timer event with the H5 state is
        // dispatched to it. Otherwise playback resumes through a "video_start" request.
        final WebOnlyPlaybackController controller = presenter.hybridController;
        if (controller != null) {
            controller.dispatchTimerEvent(HybridTemplateState.H5);
            return;
        }
        // While exitDialogCount is above zero, the resume is dropped, so the video stays paused
        // and the paused flag is left as it was.
        if (presenter.exitDialogCount > 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [VideoPlayPresenter] hybridResumeVideo ignored: overlay pause depth="
                            + presenter.exitDialogCount);
            return;
        }
        presenter.paused = false;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VideoPlayPresenter] play video");
        final MainThreadCallback executor = presenter.executor;
        if (executor != null) {
            final ApiRequest request = new ApiRequest();
            request.name = "video_start";
            request.params.put("config", presenter.config);
            request.params.put("pause_type", PauseType.Other);
            executor.dispatch(request);
        }
    }

    @Override
    public void onCompanionIndex(int timeSec) {
        logHybridCall("seek", "timeSec=" + timeSec);
        try {
            final BaseVideoView videoView = presenter.videoView;
            // Negative seconds are ignored. The multiply uses 1000L so the position is computed as
            // a long, for example 12 becomes 12000 ms.
            if (videoView != null && timeSec >= 0) {
                final long positionMs = timeSec * 1000L;
                final IVideoPlayer player = videoView.player;
                if (player != null) {
                    player.seekTo(positionMs);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridSeekToSeconds Failed: ", e));
        }
    }

    @Override
    public void onViewReady() {
        logHybridCall("imp", null);
        try {
            final WebOnlyPlaybackController controller = presenter.hybridController;
            // Acts only on a live session. The controller field is read and checked again after
            // onFirstFrame, so the reward timer and close countdown start only on whatever
            // controller is set and live at that point.
            if (controller != null && !controller.stopped && !controller.released) {
                presenter.onFirstFrame();
                final WebOnlyPlaybackController current = presenter.hybridController;
                if (!current.released && !current.stopped) {
                    current.maybeStartRewardTimer();
                    current.maybeStartCloseCountdown();
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridTriggerImp Failed: ", e));
        }
    }

    @Override
    public void onCompanionEvent(String event) {
        logHybridCall("notify", "event=" + event);
        try {
            final WebOnlyPlaybackController controller = presenter.hybridController;
            // Lifecycle events are forwarded only when both a controller and an ad container
            // exist; otherwise they are dropped.
            if (controller != null && presenter.adContainer != null) {
                controller.notifyLifecycle(event);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridNotifyLifecycle Failed: ", e));
        }
    }

    @Override
    public void onCloseAd() {
        logHybridCall("closeAd", null);
        try {
            // Both steps share one try and the same "h5_close_ad" tag. If tracking throws, the
            // close is not performed.
            presenter.trackCloseMetrics("h5_close_ad");
            presenter.doAdCloseGeneral("h5_close_ad");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridNotifyCloseAd Failed: ", e));
        }
    }

    @Override
    public int getProtocolVersion() {
        // Returns the current video position in whole seconds, truncated, so 12750 ms gives 12. It
        // returns 0 when there is no video view or the read fails, which looks the same as the
        // start of playback.
        long seconds;
        try {
            final BaseVideoView videoView = presenter.videoView;
            if (videoView == null) {
                return 0;
            }
            seconds = videoView.getCurrentPosition() / 1000L;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] getHybridCurrentVideoTimeSec Failed: ", e));
            return 0;
        }
        return (int) seconds;
    }

    @Override
    public void clearCloseCountDown() {
        logHybridCall("clearCloseCountDown", null);
        try {
            final WebOnlyPlaybackController controller = presenter.hybridController;
            // When a controller exists, the countdown is cleared there. Otherwise the presenter
            // marks the countdown skipped, unpauses the overlay, hides the countdown text and
            // redraws. These steps run in that order.
            if (controller != null) {
                controller.clearCloseCountdown();
                return;
            }
            presenter.countdownSkipped = true;
            presenter.overlayState.paused = false;
            presenter.adContainer.hideCountdownText();
            presenter.refreshContainerOverlays();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] hybridClearCloseCountDown Failed: ", e));
        }
    }

    @Override
    public void onHybridClick(String viewId, String viewType, String message, int duration) {
        logHybridCall("onHybridClick", "offerId=" + viewId + " type=" + viewType
                + " currentFlow=" + message + " companionIndex=" + duration);
        // Popup-driven touch handling applies only when the component is a
        // FullScreenVideoContainer with ctaPopEnabled.
        final FullScreenVideoContainer container = component instanceof FullScreenVideoContainer
                ? (FullScreenVideoContainer) component : null;
        final boolean interactive = container != null && container.ctaPopup.ctaPopEnabled;
        ComponentContext ctx = this.context;
        AdResponse ad = this.adResponse;
        try {
            if (ctx != null) {
                // Coordinates go into the event as top-level "x"/"y" data, while the other fields
                // are packed into a JSON string under "describe". Empty fields are left out:
                // viewId "7", viewType "companion" and an empty message give
                // {"offerId":"7","type":"companion"}. A tracking failure is logged and does not
                // stop the click handling below.
                final Object clickX = ctx.get("click_x");
                final Object clickY = ctx.get("click_y");
                TrackEventData eventData = new TrackEventData(ad, ctx, "hybrid_template_click");
                JSONObject ext = new JSONObject();
                if (!TextUtils.isEmpty(viewId)) {
                    ext.put("offerId", viewId);
                }
                if (!TextUtils.isEmpty(viewType)) {
                    ext.put("type", viewType);
                }
                if (!TextUtils.isEmpty(message)) {
                    ext.put("currentFlow", message);
                }
                if (clickX != null) {
                    eventData.putData("x", clickX);
                }
                if (clickY != null) {
                    eventData.putData("y", clickY);
                }
                eventData.putData("describe", ext.toString());
                TrackManager.getInstance().track(eventData);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridTemplateTracker] reportTemplateClick failed: ", e));
        }
        // For companion clicks, an interactive container gets the touch coordinates plus a
        // callback that calls handleCompanionClick. Otherwise the presenter is called directly.
        // The listener is captured in a local so the lambda uses the value read at click time.
        if ("companion".equals(viewType)) {
            final VideoContainerHolder listener = interactionListener;
            if (listener != null) {
                if (interactive) {
                    container.handleTouchWithCallback(
                            toFloat(context.get("click_x")), toFloat(context.get("click_y")),
                            "companion", () -> notifyCompanionClick(listener, duration));
                } else {
                    ((VideoEventHandler) listener).presenter.handleCompanionClick(duration);
                }
            }
        } else if ("ctaView".equals(viewType) && interactive) {
            // A ctaView click is routed through the popup only when interactive. A non-interactive
            // ctaView, like any other type, falls to the last branch and reports a template click
            // with -1 coordinates.
            container.handleTouchWithCallback(
                    toFloat(context.get("click_x")), toFloat(context.get("click_y")),
                    "ctaView", null);
            return;
        } else if (interactionListener != null) {
            ((VideoEventHandler) interactionListener).onTemplateClick(-1f, -1f);
        }
    }

    @Override
    public void getRequestResult(HybridJsBridge callback, String cacheKey, String callbackId) {
        logHybridCall("getRequestResult", "cacheKey=" + cacheKey + " callbackId=" + callbackId);
        String result = null;
        // Reads the stored response from the context under the "hybrid_web_request_" prefix plus
        // the cache key.
        if (context != null && !TextUtils.isEmpty(cacheKey)) {
            result = (String) context.get("hybrid_web_request_" + cacheKey);
        }
        // A missing or empty result becomes a not_found JSON reply, for example
        // {"success":false,"cacheKey":"a1","error":"not_found"}. A null cacheKey is left out,
        // because JSONObject.put removes a key given null. The literal fallback never carries the
        // cacheKey.
        if (TextUtils.isEmpty(result)) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("success", false);
                obj.put("cacheKey", cacheKey);
                obj.put("error", "not_found");
                result = obj.toString();
            } catch (Throwable throwable) {
                result = "{\"success\":false,\"error\":\"not_found\"}";
            }
        }
        CallbackInvoker.invoke(callback, callbackId, result);
    }

    @Override
    public void setViewVisibility(String elementName, boolean state) {
        logHybridCall("viewVisibility", "type=" + elementName + " visible=" + state);
        // false maps to GONE rather than INVISIBLE, so a hidden element also gives up its layout
        // space. Components that are not a FullScreenVideoContainer ignore the call.
        int visibility = state ? View.VISIBLE : View.GONE;
        if (component instanceof FullScreenVideoContainer) {
            FullScreenVideoContainer container = (FullScreenVideoContainer) component;
            switch (elementName) {
                case "advertising":
                    if (container.brandIcon != null) {
                        container.brandIcon.setVisibility(visibility);
                    }
                    break;
                case "adChoices":
                    if (container.disclaimerMenu != null) {
                        container.disclaimerMenu.setVisibility(visibility);
                    }
                    break;
                case "mute":
                    if (container.volumeLayout != null) {
                        // Web-only hybrid 下不显示静音按钮
                        container.volumeLayout.setVisibility(
                                presenter.webOnly ? View.GONE : visibility);
                    }
                    break;
                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "[HybridBridge] unknown viewVisibility type: " + elementName);
                    break;
            }
        }
    }

    @Override
    public void trackMetrics(String extra, String data) {
        logHybridCall("metrics", "eventName=" + extra + " data=" + (data != null ? data : ""));
        try {
            // An empty event name is dropped. Parsing and tracking then run on the IO pool, and
            // the catch covers only the submission.
            if (TextUtils.isEmpty(extra)) {
                return;
            }
            // 异步执行
            ThreadPoolManager.executeIO(() -> trackEvent(extra, data));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridBridge] trackMetrics failed: ", e));
        }
    }

    @Override
    public void fireTracker(String eventName, String trackUrl) {
        logHybridCall("tracker", "type=" + eventName + " urls=" + trackUrl);
        // The task receives this bridge, the URL and the event name, and runs on the IO pool.
        ThreadPoolManager.executeIO(new TrackUrlTask(this, trackUrl, eventName));
    }


    @Override
    public void download(HybridJsBridge callback, String urls, String callbackId) {
        logHybridCall("download",
                "resourceList=" + (urls != null ? urls : "") + " callbackId=" + (callbackId != null ? callbackId : ""));
        // Null values are shown as empty only in the log; the dispatcher receives them as they
        // are.
        DownloadDispatcher.dispatch(callback, urls, callbackId);
    }

    /** H5 模板 onClickSuccess 回调 */
    @Override
    public void notifyClickSuccess() {
        if (progressTracker != null) {
            // Tells H5 that a click succeeded, with no parameters.
            progressTracker.invokeJsCallback("onClickSuccess", null);
        }
    }

    /**
     * 按进度事件值上报当前播放时长给 H5
     *
     * @param currentTimeMs 当前播放时长 (ms)
     * @param totalTimeMs   总时长 (ms)
     */
    public void reportVideoProgress(long currentTimeMs, long totalTimeMs) {
        // Progress is reported only when a tracker, a positive interval and an invoker are all
        // present. The totalTimeMs check guards the percent division against zero.
        if (progressTracker != null
                && progressTracker.config.videoProgressIntervalSec > 0
                && progressTracker.callbackInvoker != null) {
            if (totalTimeMs > 0) {
                final long now = SystemClock.elapsedRealtime();
                final long intervalMs = progressTracker.config.videoProgressIntervalSec * 1000L;
                // An anchor of 0 means unset, so the first call only records the time and sends
                // nothing. After that, a callback fires once elapsedRealtime has moved at least
                // the interval past the anchor, and the anchor moves to now. With 5 s, calls at 3
                // s skip, 5.2 s fires, and the next can fire from 10.2 s on.
                if (progressTracker.progressAnchorMs == 0) {
                    progressTracker.progressAnchorMs = now;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "[HybridBridge] video progress anchor, v_pro_interval="
                                    + progressTracker.config.videoProgressIntervalSec + "s");
                } else if (now - progressTracker.progressAnchorMs >= intervalMs) {
                    progressTracker.progressAnchorMs = now;
                    // For 7500 ms of 30000 ms, this gives currentTime "7", duration "30" and
                    // percent "25.0". Locale.US keeps the decimal point a dot, and LinkedHashMap
                    // keeps the keys in insertion order.
                    float percent = currentTimeMs * 100f / totalTimeMs;
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("currentTime", String.valueOf(currentTimeMs / 1000));
                    params.put("duration", String.valueOf(totalTimeMs / 1000));
                    params.put("percent", String.format(Locale.US, "%.1f", percent));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "[HybridBridge] notify video progress, interval="
                                    + progressTracker.config.videoProgressIntervalSec
                                    + "s, currentTimeMs=" + currentTimeMs
                                    + ", durationMs=" + totalTimeMs
                                    + ", percent=" + String.format(Locale.US, "%.1f", percent));
                    progressTracker.invokeJsCallback("onVideoProgress", params);
                }
            }
        }
    }

    /**
     * H5 上报埋点URL
     *
     * @param url   上报URL
     * @param extra 上报类型 (trackType)
     */
    public void reportTrackUrl(String url, String extra) {
        // trackType is added only when extra is non-empty, while trackSource is always "h5". The
        // parameters are handed to the registry's Tracking.handleTrackUrl expression with this
        // bridge's context.
        final Map<String, Object> params = new HashMap<>();
        params.put("trackUrl", url);
        if (!TextUtils.isEmpty(extra)) {
            params.put("trackType", extra);
        }
        params.put("trackSource", "h5");
        final ApiCallConfig trackCfg = new ApiCallConfig("@{Tracking.handleTrackUrl()}", true);
        trackCfg.params = params;
        ApiRegistry.instance.invoke(trackCfg, context, null);
    }

    public static void logHybridCall(String method, String params) {
        // A null or empty params string logs only the method name.
        if (TextUtils.isEmpty(params)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge][" + VideoHybridBridge.class.getSimpleName() + "] handle " + method);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge][" + VideoHybridBridge.class.getSimpleName() + "] handle " + method + " " + params);
        }
    }

    public static void notifyCompanionClick(VideoContainerHolder interactionListener, int duration) {
        ((VideoEventHandler) interactionListener).presenter.handleCompanionClick(duration);
    }

    public static float toFloat(Object value) {
        // Converts a Number to float, so an Integer 120 gives 120.0. Null or any non-number,
        // including the string "120", gives -1, the same value onTemplateClick receives for
        // unknown coordinates.
        if (value == null) {
            return -1f;
        } else {
            try {
                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                }
            } catch (Throwable ignore) {
            }
            return -1f;
        }
    }
}
