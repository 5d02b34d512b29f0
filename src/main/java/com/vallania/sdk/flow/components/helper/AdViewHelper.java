/*
 * Static helpers that wire click handling onto ad views, throttle repeated clicks per ad id and
 * manage a temporary loading overlay. A click enters handleAdClick, which checks the shared
 * lastClickTimes map and then hands off to AdClickHandler, which calls needShowLoading and
 * showLoadingView. showLoadingView clears the container through hideLoadingView before adding a
 * new LoadingView. Both click wirings in setClickListener end at the caller's OnClickListener with
 * the original target view.
 */
package com.vallania.sdk.flow.components.helper;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.ClickApiConfig;
import com.vallania.sdk.base.common.view.LoadingView;
import com.vallania.sdk.base.network.AdResponse;

import java.util.concurrent.ConcurrentHashMap;

public abstract class AdViewHelper {

    // 用于快速点击记录
    public static final ConcurrentHashMap<String, Long> lastClickTimes = new ConcurrentHashMap<>();

    /**
     * 设置点击监听器
     */
    public static void setClickListener(View.OnClickListener clickListener, View target) {
        if (target == null || clickListener == null) return;

        // A viewClickType of 1 uses a plain OnClickListener. Every other value routes through
        // TouchClickDetector, which replaces any touch listener already set on the target.
        int nType = SettingsHolder.instance.settings.viewClickType;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, HttpStatusMessages.concat(nType, " viewClickType="));
        if (nType == 1) {
            target.setOnClickListener(new ForwardingClickListener(clickListener, target));
        } else {
            setTouchListener(target, new ViewClickForwarder(clickListener, target));
        }
    }

    /** setTouchCallback under the name the video container calls. */
    public static void setTouchClickListener(View target, ClickListener callback) { setTouchCallback(target, callback); }

    public static void setTouchCallback(View target, ClickListener callback) {
        if (target == null || callback == null) return;

        // 使用原子布尔来跟踪按压状态
        final boolean[] pressed = new boolean[1];
        // 用于记录按下时的触摸位置
        final float[] downX = new float[1];
        final float[] downY = new float[1];
        // -1 marks "no recorded press". One-element arrays let the detector update this shared
        // state in place across events.
        downX[0] = -1;
        downY[0] = -1;
        pressed[0] = false;

        // 创建并设置新的触摸监听器
        View.OnTouchListener touchListener = new TouchClickDetector(pressed, downX, downY, callback);
        target.setOnTouchListener(touchListener);
    }

    /**
     * 统一的触摸监听方法
     */
    public static void setTouchListener(View target, final ViewClickForwarder onClickListener) {
        // Adapts the three-argument ClickListener to a plain onClick, discarding the press
        // coordinates.
        ClickListener clickListener = (v, downX, downY) ->{
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        };
        final boolean[] pressed = new boolean[1];
        final float[] downX = new float[1];
        final float[] downY = new float[1];
        pressed[0] = false;
        downX[0] = -1;
        downY[0] = -1;
        target.setOnTouchListener(new TouchClickDetector(pressed, downX, downY, clickListener));
    }

    /**
     * 处理广告点击
     * @param response
     * @param adView
     * @param reviewCallback
     */
    public static void handleAdClick(AdResponse response, View adView, ClickCallback reviewCallback) {
        // A null response produces no log and no callback.
        if (response == null) return;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> handleAdClick, start");

        AdClickHandler handler = new AdClickHandler(response, adView, reviewCallback);
        // 检查快速点击 - 避免重复处理
        String sBlockQuickClickError = "blockQuickClick，Invalid click，click too soon after the previous click. adId=";
        try {
            // Throttling applies only when the interval is positive and the ad id is non-empty.
            // Otherwise every click goes straight to the handler.
            int nClickIntervalMs  = response.getClickIntervalMs();
            String adId = response.getId();
            if (nClickIntervalMs > 0 && !TextUtils.isEmpty(adId)) {
                long currentTime = SystemClock.elapsedRealtime();
                // Locking lastClickTimes makes the read, compare and write one step, so two
                // near-simultaneous clicks on the same ad cannot both pass.
                synchronized(lastClickTimes) {
                    Long lastTime = lastClickTimes.get(adId);
                    // Example: with a 1000 ms interval and a stored click at 10000 ms, a click at
                    // 10600 ms is dropped. The stored time is not refreshed on a drop, so a click
                    // at 11000 ms passes.
                    if (lastTime != null && (currentTime - lastTime) < nClickIntervalMs) {
                        // 快速重复点击，不处理也不回调
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "" + sBlockQuickClickError + adId+", clickIntervalMs="+nClickIntervalMs);
                        return;
                    }
                    lastClickTimes.put(adId, currentTime);
                }
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "blockQuickClick，Valid click, callback immediately.");
            handler.onResult(false);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> blockQuickClick Failed: ", e));
        }
    }

    /**
     * 清除指定广告的点击记录
     */
    public static void clearClickRecord(AdResponse response) {
        // Removing the record lets the next click on that ad pass whatever the interval.
        if (response == null || TextUtils.isEmpty(response.getId())) return;

        synchronized(lastClickTimes) {
            lastClickTimes.remove(response.getId());
        }
    }

    // 检查是否应该显示 loading
    public static boolean needShowLoading(View loadingContainer, String adType) {
        // Every failure, including a missing settings object or a null adType reaching the string
        // switch, is caught and yields false.
        try {
            if (loadingContainer == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> needShowLoading, loadingContainer is null, return false ");
                return false;
            }

            if (!(loadingContainer instanceof ViewGroup)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> needShowLoading, loadingContainer is not a ViewGroup, return false ");
                return false;
            }

            // 检查政策配置
            ClickApiConfig clickConfig = SettingsHolder.instance.response.getGlobalConfig().getClickApiConfig();
            // Loading is shown only when the loading timeout is strictly greater than the plain
            // redirect timeout, for example 5000 ms against 3000 ms.
            if (clickConfig.redirectTimeOutWithLoading <= clickConfig.redirectTimeOut) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> needShowLoading, redirectTimeOutWithLoading is equal or less redirectTimeOut, return false ");
                return false;
            }

            // 检查广告类型
            switch (adType) {
                // Only these three ad types get a loading overlay.
                case "interstitial-banner":
                case "interstitial-video":
                case "reward":
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> needShowLoading, return true, adType = " + adType);
                    return true;

                default:
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> needShowLoading, return false, adType = " + adType);
                    return false;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> needShowLoading, return false, Failed: ", e));
        }
        return false;
    }

    public static boolean showLoadingView(View loadingContainer) {
        if (loadingContainer == null) return false;

        try {
            // 安全的类型检查
            if (!(loadingContainer instanceof ViewGroup)) return false;

            // 确保之前的 loading 被清理
            hideLoadingView(loadingContainer);

            // hideLoadingView has just removed every child, so the new LoadingView becomes child
            // 0, the only slot hideLoadingView inspects.
            ViewGroup container = (ViewGroup) loadingContainer;
            LoadingView loadingView = new LoadingView(container.getContext());
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // 添加到容器
            container.addView(loadingView);
            // Visibility is restored because hideLoadingView has just set the container to GONE.
            loadingContainer.setVisibility(View.VISIBLE);

            ClickApiConfig clickConfig = SettingsHolder.instance.response.getGlobalConfig().getClickApiConfig();
            // The view's removeTask runs one second past the loading timeout; for example, a 5000
            // ms setting posts it after 6000 ms. Any earlier posting of the same task is cancelled
            // first.
            final int timeoutWithLoading = clickConfig.redirectTimeOutWithLoading + 1000;
            loadingView.removeCallbacks(loadingView.removeTask);
            loadingView.postDelayed(loadingView.removeTask, timeoutWithLoading);
            return true;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> showLoadingView, Failed: ", e));
            // A false result makes AdClickHandler report false to its callback.
            return false;
        }
    }

    // 隐藏 loading 视图
    public static void hideLoadingView(View loadingContainer) {
        if (loadingContainer == null) return;

        try {
            if (!(loadingContainer instanceof ViewGroup)) return;
            ViewGroup container = (ViewGroup) loadingContainer;

            // 清理 loading 视图及其任务
            if (container.getChildAt(0) instanceof LoadingView) {
                // Only a LoadingView at index 0 has its pending removeTask cancelled. Its parent
                // is the container itself, which is hidden if removing the view leaves it empty.
                LoadingView existingLoading = (LoadingView) container.getChildAt(0);
                existingLoading.removeCallbacks(existingLoading.removeTask);

                ViewParent parent = existingLoading.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) parent;
                    parentView.removeView(existingLoading);
                    // 检查父容器是否为空，如果为空则隐藏
                    if (parentView.getChildCount() == 0) {
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // 确保容器本身也被清理和隐藏
            container.removeAllViews();
            // Together with removeAllViews just above, this leaves the container empty and GONE
            // whether or not a LoadingView was found.
            container.setVisibility(View.GONE);

        } catch (Throwable e) {
            // Failures are logged and swallowed, so showLoadingView carries on after calling this.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> handleLoadingFinish, Failed: ", e));
        }
    }
}
