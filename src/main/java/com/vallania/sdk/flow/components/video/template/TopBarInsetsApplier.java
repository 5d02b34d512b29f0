/*
 * Keeps the video header bar below the status bar and any display cutout. applyTopBarInsets
 * captures the bar's top margin once and installs a window-insets listener. Each later insets
 * dispatch calls applyStatusBarOffset, which works out the top offset and sets the margin to the
 * captured base plus that offset. Because the base is fixed before the listener ever runs,
 * repeated dispatches replace the offset instead of adding to it.
 */
package com.vallania.sdk.flow.components.video.template;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DeviceUtil;

/**
 * 顶部工具栏安全区（WindowInsets）边距工具
 * <p>
 * 根据状态栏高度与刘海屏（Display Cutout）顶部安全区，调整视频顶部栏的上外边距。
 */
public abstract class TopBarInsetsApplier {

    /**
     * 为顶部栏注册窗口安全区监听，并请求系统分发 insets。
     *
     * @param playerRoot 视频播放器的主渲染框架
     */
    public static void applyTopBarInsets(FrameLayout playerRoot) {
        // Returns quietly when the root or the header view is absent, so templates without a
        // header are unaffected.
        if (playerRoot == null) {
            return;
        }
        try {
            View topBarView = playerRoot.findViewById(R.id.video_header_view);
            if (topBarView == null) {
                return;
            }

            // 记录顶部栏原始的上外边距作为基准
            ViewGroup.LayoutParams layoutParams = topBarView.getLayoutParams();
            // Without margin params there is nothing to adjust, so no listener is installed.
            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }

            // Captured once and closed over by the listener. Reading topMargin inside the listener
            // instead would add the offset again on every dispatch.
            int initialStaticMarginTop = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;

            // 注册窗口安全区监听回调
            topBarView.setOnApplyWindowInsetsListener((view, windowInsets) ->
                    applyStatusBarOffset(initialStaticMarginTop, view, windowInsets));

            // 请求系统重新分发 insets
            topBarView.requestApplyInsets();
        } catch (Throwable e) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [TopBarInsetsApplier] apply failed: ", e)
            );
        }
    }

    /**
     * 根据系统下发的 insets 计算顶部偏移，并更新顶部栏的上外边距。
     *
     * @param rawMarginTop 原始上外边距基准
     * @param view         顶部栏视图
     * @param windowInsets 系统下发的窗口安全区数据
     * @return 原样返回传入的 windowInsets
     */
    public static WindowInsets applyStatusBarOffset(int rawMarginTop, View view, WindowInsets windowInsets) {
        int statusBarOffset = 0;
        try {
            // 阶段一：读取状态栏高度（API 30+ 取自 insets，否则取设备状态栏高度）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowInsets != null) {
                // getInsetsIgnoringVisibility reports the status bar height even while the bar is
                // hidden, so the header margin does not change when the bar is shown or hidden.
                Insets statusBarInsets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
                statusBarOffset = statusBarInsets == null ? 0 : statusBarInsets.top;
            } else {
                // This branch is also taken on API 30+ when windowInsets is null.
                statusBarOffset = DeviceUtil.getStatusBarHeight();
            }

            // 阶段二：API 28+ 时与刘海屏顶部安全区取较大值
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && windowInsets != null) {
                // The larger of the two offsets wins. For example, a 63 px status bar with a 90 px
                // cutout gives 90, and a base margin of 12 makes the top margin 102.
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    int cutoutOffset = displayCutout.getSafeInsetTop();
                    statusBarOffset = Math.max(statusBarOffset, cutoutOffset);
                }
            }
        } catch (Throwable ignored) {
            // 异常时回退为设备状态栏高度
            statusBarOffset = DeviceUtil.getStatusBarHeight();
        }

        // 更新上外边距
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // This runs outside the try, so it applies whichever offset was chosen, including the
        // fallback from the catch.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            int targetMarginTop = rawMarginTop + statusBarOffset;
            // 仅在数值变化时重新设置布局参数
            if (marginLayoutParams.topMargin != targetMarginTop) {
                marginLayoutParams.topMargin = targetMarginTop;
                view.setLayoutParams(marginLayoutParams);
            }
        }
        // The insets are handed back unchanged; this listener consumes none of them.
        return windowInsets;
    }
}
