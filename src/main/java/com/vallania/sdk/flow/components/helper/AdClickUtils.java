/*
 * Routes ad clicks: it binds a listener to a view either as a plain click listener or through a
 * touch listener, and for each click it decides between a full-size loading overlay and a
 * time-based debounce. handleAdClick is the entry point. It asks needShowLoading, then
 * showLoadingView, and falls back to blockQuickClick when no overlay can be added. The overlay
 * goes away through a delayed task posted on it, or through handleLoadingFinish, which empties the
 * container. The debounce state lives in the static lastClickTime, shared by every caller.
 */
package com.vallania.sdk.flow.components.helper;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.ClickApiConfig;
import com.vallania.sdk.base.common.view.LoadingView;

/**
 * handle ad click with loading view
 */
public abstract class AdClickUtils {

    /**
     * Time in milliseconds of the last click accepted by blockQuickClick. Only accepted clicks
     * update it, and clicks that show the overlay never do; starting at 0 lets the first click
     * pass.
     */
    public static long lastClickTime = 0;

    /**
     * 绑定点击事件
     * @param listener OnClickListener
     * @param targetView View
     */
    public static void bindClickListener(final View.OnClickListener listener,
                                         final View targetView) {
        if (targetView == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        // A value of 1 installs an ordinary click listener; any other value replaces the view's
        // touch handling instead.
        int viewClickType = SettingsHolder.instance.settings.viewClickType;

        VallaniaLog.log(CUSTOM, " viewClickType=" + viewClickType);

        // 注册点击事件
        if (viewClickType == 1) {
            ClickForwarder forwarder = new ClickForwarder(listener, targetView);
            targetView.setOnClickListener(forwarder);
        } else {
            // TouchClickListener consumes DOWN, UP and CANCEL events. It calls the relay on UP
            // only if a DOWN came first and the touch ended inside the view's bounds; the
            // one-element array is the pressed flag it keeps between events.
            ClickRelay relay = new ClickRelay(listener, targetView);
            boolean pressed[] = {false};
            targetView.setOnTouchListener(new TouchClickListener(pressed, relay));
        }
    }

    // 防抖点击处理
    public static void blockQuickClick(ClickCallback callback) {
        try {
            long curTime = System.currentTimeMillis();
            // The debounce window is the redirect timeout. Example: with a 2000 ms window and the
            // last accepted click at 10000, a click at 11500 (gap 1500) is dropped and one at
            // 12100 (gap 2100) is accepted.
            int clickInterval = SettingsHolder.instance.response.getGlobalConfig().getClickApiConfig().redirectTimeOut;

            // 检查防快速点击
            if (curTime - lastClickTime > clickInterval) {
                // 有效点击，更新时间戳
                lastClickTime = curTime;
                VallaniaLog.log(CUSTOM, "blockQuickClick，Valid click, callback immediately.");
                // Passes false here, while handleAdClick passes true when the overlay is shown.
                callback.onClickHandled(false);
            } else {
                // 非法点击（太快），忽略
                VallaniaLog.log(CUSTOM, "blockQuickClick， Invalid click，click too soon after the previous click.");
            }
        } catch (Exception e) {
            // Exceptions from reading the config or from the callback are only logged.
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> blockQuickClick Failed: ", e));
        }
    }

    /**
     * 点击统一处理,
     * @param adType String
     * @param loadingContainer View
     * @param callback ClickCallback
     */
    public static void handleAdClick(String adType, View loadingContainer, ClickCallback callback) {
        try {
            // 判断是否需要显示loading
            if (needShowLoading(adType, loadingContainer)) {
                boolean isLoadingShown = showLoadingView(loadingContainer);
                // When the overlay is shown, the callback runs at once and the debounce is
                // skipped, so lastClickTime is not updated for this click.
                if (isLoadingShown) {
                    VallaniaLog.log(CUSTOM, "    >> handleAdClick, with loading");
                    callback.onClickHandled(true);
                } else {
                    // loading 无法显示时，按无loading处理
                    VallaniaLog.log(CUSTOM, "    >> handleAdClick, with no loading");
                    blockQuickClick(callback);
                }
            } else {
                VallaniaLog.log(CUSTOM, "    >> handleAdClick, with no loading");
                // 增加点击防抖处理
                blockQuickClick(callback);
            }
        } catch (Throwable e) {
            // Catching Throwable keeps errors from the callback or the view code from reaching the
            // caller.
            VallaniaLog.log(CUSTOM, LogFormatter.format("    >> handleAdClick, Failed: ", e));
        }
    }

    /**
     * 判断该点击是否需要显示 loading 界面
     * 带loading的跳转超时时间大于跳转超时时间时，需要显示
     *
     * @param adType String
     * @param loadingContainer    View
     *
     * @return boolean
     */
    public static boolean needShowLoading(String adType, View loadingContainer) {
        try {
            if (loadingContainer == null) {
                VallaniaLog.log(CUSTOM, "    >> needShowLoading, loadingContainer is null, return false ");
                return false;
            }

            if (!(loadingContainer instanceof ViewGroup)) {
                VallaniaLog.log(CUSTOM, "    >> needShowLoading, loadingContainer is not a ViewGroup, return false ");
                return false;
            }

            ClickApiConfig c = SettingsHolder.instance.response.getGlobalConfig().getClickApiConfig();

            // loading时间 redirectTimeOutWithLoading 必须大于 重定向超时时间 redirectTimeOut
            if (c.redirectTimeOutWithLoading <= c.redirectTimeOut) {
                VallaniaLog.log(CUSTOM, "    >> needShowLoading, redirectTimeOutWithLoading is equal or less redirectTimeOut, return false ");
                return false;
            }
            // A null adType makes the string switch throw NullPointerException, which the catch
            // below turns into false; only the three listed types get the overlay.
            switch (adType) {
                case "reward":
                case "interstitial-banner":
                case "interstitial-video": {
                    final String cacheTag = "    >> needShowLoading, return true, adType = ";
                    VallaniaLog.log(CUSTOM, cacheTag + adType);
                    return true;
                }
                default: {
                    final String cacheTag = "    >> needShowLoading, return false, adType = ";
                    VallaniaLog.log(CUSTOM, cacheTag + adType);
                    return false;
                }
            }
        } catch (Throwable e) {
            VallaniaLog.log(CUSTOM, LogFormatter.format("    >> needShowLoading, return false, Failed: ", e));
            return false;
        }
    }

    /**
     * 将loading界面放在按钮父视图处
     *
     * @param loadingContainer    View
     * @return boolean
     */
    public static boolean showLoadingView(View loadingContainer) {
        if (loadingContainer == null) {
            return false;
        }

        try {
            // 容器必须是ViewGroup类型（至少需要能添加子View）
            if (!(loadingContainer instanceof ViewGroup)) {
                return false;
            }

            ViewGroup container = (ViewGroup) loadingContainer;

            // Clearing the container first removes every child it holds, not only an earlier
            // overlay, so repeated clicks leave exactly one LoadingView as child 0.
            handleLoadingFinish(loadingContainer);

            // 创建LoadingView
            LoadingView loadingView = new LoadingView(loadingContainer.getContext());
            loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // 将LoadingView添加到容器中
            container.addView(loadingView);
            // redirectTimeOutWithLoading + 1000ms 后，loading 自动消失
            ClickApiConfig c = SettingsHolder.instance.response.getGlobalConfig().getClickApiConfig();
            // Example: a redirectTimeOutWithLoading of 3000 ms schedules removeTask 4000 ms after
            // the overlay is added.
            int maxTimeout = c.redirectTimeOutWithLoading + 1000;
            // 启动倒计时
            loadingView.removeCallbacks(loadingView.removeTask);
            loadingView.postDelayed(loadingView.removeTask, maxTimeout);
            return true;
        } catch (Throwable e) {
            VallaniaLog.log(CUSTOM, LogFormatter.format("    >> showLoadingView, Failed: ", e));
            return false;
        }
    }

    /**
     * loading结束后，移除视图
     * 安全移除条件
     * 校验loadingContainer 是 ViewGroup
     * 校验 loadingContainer child 是 LoadingView
     * 校验 LoadingView 其父View 是ViewGroup, 是就进行移除
     * 移除 LoadingView 后，清除 loadingContainer 的所有children
     *
     * @param loadingContainer    View
     *
     */
    public static void handleLoadingFinish(View loadingContainer) {
        if (loadingContainer == null) {
            return;
        }
        try {
            if (!(loadingContainer instanceof ViewGroup)) {
                return;
            }

            ViewGroup container = (ViewGroup) loadingContainer;
            // Only child 0 is checked, which is where showLoadingView places the overlay after
            // emptying the container.
            View childAt = container.getChildAt(0);
            // 检查第一个子View是否为有效的LoadingView
            if (childAt instanceof LoadingView) {
                LoadingView loadingView = (LoadingView) childAt;

                // 移除计时任务
                loadingView.removeCallbacks(loadingView.removeTask);

                // 安全获取父视图并移除loadingView
                ViewParent parent = loadingView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    parentGroup.removeView(loadingView); // 从父视图移除loading
                }
            }
            // Runs whether or not a LoadingView was found, so each call empties the container.
            container.removeAllViews();
        } catch (Throwable e) {
            VallaniaLog.log(CUSTOM, LogFormatter.format("    >> handleLoadingFinish, Failed: ", e));
        }
    }
}
