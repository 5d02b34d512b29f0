package com.vallania.sdk.base.common.util;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.WeakHashMap;

/**
 * 状态栏 / 刘海（display cutout）顶部安全区适配工具.
 *
 * <p>在运行时监听 WindowInsets，把指定 view 的 {@code marginTop} 整体下移
 * {@code 顶部 inset + 偏移 - 基线}，或把顶部 inset 累加到栏的高度 / paddingTop 上，
 * 使内容不被状态栏 / 刘海遮挡。所有数值均为像素。
 */
public abstract class TopInsetsApplier {

    /** view -> {本类上次设置的 topMargin, 当时的位移量}。 */
    public static final WeakHashMap appliedShifts = new WeakHashMap();

    /** bar -> {applied top padding, applied height, applied inset}. */
    private static final WeakHashMap<View, int[]> appliedBarInsets = new WeakHashMap<>();

    /**
     * 对 {@code views} 各自的 {@code marginTop} 施加顶部安全区位移。
     *
     * <p>位移量为"本次 inset + {@code extraOffset} − {@code baseLineInset}"，小于 0 时取 0。
     * 各 view 的基线 marginTop 会扣除本类上次施加的位移，使多次回调的结果保持稳定。
     *
     * @param view          用于监听 WindowInsets 的 view，为 null 时取首个非空 view
     * @param baseLineInset 设计基线（px），小于 0 时取首个非空 view 的设计 marginTop
     * @param extraOffset   额外偏移量（px）
     * @param views         需要位移的 view
     */
    public static void applySafeTopShift(View view, int baseLineInset, int extraOffset, View... views) {
        // A null varargs array throws here and is only logged by the catch below; an empty one
        // returns without registering anything.
        try {
            if (views.length == 0) {
                return;
            }
            // 缓存各 view 的设计基线 marginTop，并取首个非空 view 作为挂载参考
            int[] base = new int[views.length];
            View mount = null;
            for (int i = 0; i < views.length; i++) {
                // This strips any shift this class applied earlier, so calling again on the same
                // views does not stack shifts. For example, design 20 with a recorded {44, 24} and
                // a current topMargin of 44 gives 20.
                base[i] = designTopMarginOf(views[i]);
                if (mount == null && views[i] != null) {
                    mount = views[i];
                }
            }
            // When every view is null there is nothing to move, so no insets listener is
            // installed.
            if (mount == null) {
                return;
            }
            // A negative baseline means the first view's own margin already absorbs part of the
            // inset. For example, with margin 20, inset 44 and offset 0, the shift is 24.
            final int resolvedBaseLine = baseLineInset >= 0 ? baseLineInset : designTopMarginOf(mount);
            final View target = view != null ? view : mount;
            // Every callback recomputes from the captured base values, so repeated inset
            // dispatches never accumulate. Any listener already on the target is replaced.
            observe(target, true, inset -> applyDelta(extraOffset, resolvedBaseLine, views, base, inset));
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TopInsetsApplier] applySafeTopShift failed: " + t);
        }
    }

    /**
     * 把顶部 inset 追加到栏的高度 / paddingTop 上，使栏紧贴状态栏不被遮挡。
     * 高度仅在初始高度为正值时调整。
     */
    public static void applyBarTopInset(View view) {
        if (view == null) {
            return;
        }
        try {
            // A bar this helper already grew is taken back to its values before that inset.
            final int[] applied = appliedBarInsets.get(view);
            final int paddingTop = view.getPaddingTop();
            final int basePaddingTop = applied != null && applied[0] == paddingTop ? paddingTop - applied[2] : paddingTop;
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Height and padding are captured once, so each dispatch yields base + inset instead
            // of growing. With no params the height falls back to WRAP_CONTENT, which is negative,
            // so the height is never touched.
            final int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            final int baseHeight = applied != null && height > 0 && applied[1] == height ? height - applied[2] : height;

            // With false, the visible inset is used, so the bar returns to its base size when the
            // status bar hides.
            observe(view, false, inset -> {
                // 高度：基于初始 height 累加，值未变时不重复设置
                final ViewGroup.LayoutParams params = view.getLayoutParams();
                // Only a fixed positive height grows. MATCH_PARENT, WRAP_CONTENT and 0 stay as
                // they are.
                if (params != null && baseHeight > 0) {
                    final int newHeight = baseHeight + inset;
                    if (params.height != newHeight) {
                        params.height = newHeight;
                        view.setLayoutParams(params);
                    }
                }
                // 顶部 padding：同样基于初始 paddingTop 累加，避免重复叠加
                final int newPaddingTop = basePaddingTop + inset;
                if (view.getPaddingTop() != newPaddingTop) {
                    view.setPadding(view.getPaddingLeft(), newPaddingTop,
                            view.getPaddingRight(), view.getPaddingBottom());
                }
                appliedBarInsets.put(view, new int[]{newPaddingTop, baseHeight > 0 ? baseHeight + inset : -1, inset});
            });
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TopInsetsApplier] applyBarTopInset failed: " + t);
        }
    }

    // ----------------------------------------------------------------------------------------
    // 内部实现：WindowInsets 观察
    // ----------------------------------------------------------------------------------------

    /**
     * 观察 {@code view} 的 WindowInsets，并把顶部 inset（px）回调给 {@code sink}。
     *
     * <p>view 已 attach 时主动 {@code requestApplyInsets()}，否则注册 attach 监听。
     *
     * @param view               观察目标
     * @param ignoringVisibility true 取不受可见性影响的顶部 inset（API 30+ 忽略可见性取 statusBars()，低版本取状态栏高度）；
     *                           false 取当前可见的顶部 inset
     * @param sink               每次 inset 变化时的回调
     */
    public static void observe(View view, boolean ignoringVisibility, TopInsetCallback sink) {
        if (view == null || sink == null) {
            return;
        }
        try {
            // 每次 inset 变化时重新计算顶部 inset 并回调
            view.setOnApplyWindowInsetsListener((v, insets) -> {
                try {
                    sink.onTopInset(topInsetOf(insets, ignoringVisibility));
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [TopInsetsApplier] onApplyWindowInsets failed: " + t);
                }
                // 仍交给 view 默认的 inset 处理
                return dispatchToChildren(v, insets);
            });
            // 已 attach 时主动 request；尚未 attach 时交给 attach 监听处理
            if (view.isAttachedToWindow()) {
                // Insets reach only attached views. Requesting now gives a first callback without
                // waiting for a layout change.
                view.requestApplyInsets();
            } else {
                view.addOnAttachStateChangeListener(new RequestInsetsOnAttachListener());
            }
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TopInsetsApplier] observe failed: " + t);
        }
    }

    /**
     * 调用 view 默认的 {@link View#onApplyWindowInsets(WindowInsets)}；结果为 null 或出错时返回原 insets。
     */
    public static WindowInsets dispatchToChildren(View view, WindowInsets insets) {
        if (view == null) {
            return insets;
        }
        try {
            final WindowInsets remaining = view.onApplyWindowInsets(insets);
            return remaining != null ? remaining : insets;
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TopInsetsApplier] dispatchToChildren failed: " + t);
            return insets;
        }
    }

    /**
     * 从 {@link WindowInsets} 解析顶部 inset（px）。
     *
     * @param ignoringVisibility 见 {@link #observe} 说明
     */
    public static int topInsetOf(WindowInsets insets, boolean ignoringVisibility) {
        try {
            if (insets == null) {
                // 无 insets：按需返回状态栏高度
                return ignoringVisibility ? ScreenUtils.getStatusBarHeight() : 0;
            }
            int top = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+：Type.statusBars()
                int type = ignoringVisibility
                        ? WindowInsets.Type.statusBars()
                        : WindowInsets.Type.statusBars();
                Insets status = ignoringVisibility
                        ? insets.getInsetsIgnoringVisibility(type)
                        : insets.getInsets(type);
                top = status != null ? status.top : 0;
            } else {
                // API 30 以下：忽略可见性时取状态栏高度，否则取系统窗口顶部 inset
                top = ignoringVisibility
                        ? ScreenUtils.getStatusBarHeight()
                        : insets.getSystemWindowInsetTop();
            }
            // 与刘海顶部安全区取较大者
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout dc = insets.getDisplayCutout();
                if (dc != null) {
                    // A taller cutout wins. For example, a status bar of 24 and a cutout safe
                    // inset of 32 give 32.
                    top = Math.max(top, dc.getSafeInsetTop());
                }
            }
            return Math.max(top, 0);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [TopInsetsApplier] topInsetOf failed: " + t);
            // Same fallback as null insets.
            return Math.max(ignoringVisibility ? ScreenUtils.getStatusBarHeight() : 0, 0);
        }
    }

    /**
     * 取 view 的设计 marginTop（px）。
     *
     * <p>若当前 {@link ViewGroup.MarginLayoutParams#topMargin} 仍等于本类上次设置的值，
     * 则扣除当时的位移量（{@link #appliedShifts}），还原出设计基线；否则直接返回当前 topMargin。
     */
    public static int designTopMarginOf(View view) {
        int marginTop = 0;
        if (view != null) {
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                marginTop = ((ViewGroup.MarginLayoutParams) lp).topMargin;
            }
        }
        if (view != null) {
            try {
                // Entries are weakly keyed and disappear once the view is collected, after which
                // the current topMargin is taken as the design value.
                final int[] applied = (int[]) appliedShifts.get(view);
                // 仅当 topMargin 仍等于本类记录的值时才扣除位移量；
                // 否则说明 topMargin 已被外部改写，当前值即为新的设计基线。
                if (applied != null && applied[0] == marginTop) {
                    marginTop -= applied[1];
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [TopInsetsApplier] designTopMarginOf failed: " + t);
            }
        }
        return marginTop;
    }

    /**
     * 把一次 inset 对应的顶部位移应用到各 view 的 {@code marginTop}，并记录本次设置的值与位移量。
     *
     * <p>位移量为 {@code max(inset + extraOffset - baseLineInset, 0)}；topMargin 未变时不重复设置。
     */
    public static void applyDelta(int extraOffset, int baseLineInset, View[] views, int[] designTopMargin, int inset) {
        // The shift never goes below 0, so views never sit above their design margin. Inset 44,
        // offset 8 and baseline 20 give 32. Inset 10 gives max(-2, 0) = 0.
        final int shift = Math.max((inset + extraOffset) - baseLineInset, 0);
        for (int i = 0; i < views.length; i++) {
            final View v = views[i];
            final int appliedTop = designTopMargin[i] + shift;
            if (v != null) {
                final ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // setLayoutParams requests a layout, so an unchanged value skips an extra pass
                    // on every dispatch.
                    if (mlp.topMargin != appliedTop) {
                        mlp.topMargin = appliedTop;
                        v.setLayoutParams(mlp);
                    }
                }

            }
            // 缓存本次施加的目标 topMargin 与位移量，供后续从 layoutParams 还原设计基线
            if (v != null) {
                try {
                    // The record must hold exactly the topMargin just set; designTopMarginOf
                    // subtracts the shift only while the two match.
                    appliedShifts.put(v, new int[]{appliedTop, shift});
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            "    >> [TopInsetsApplier] rememberAppliedShift failed: " + t);
                }
            }
        }
    }

    /** Receives the top inset on each insets pass. */
    public interface TopInsetCallback {
        void onTopInset(int topInset);
    }

    /** Requests insets once the view is attached, then removes itself. */
    public static final class RequestInsetsOnAttachListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            v.requestApplyInsets();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    }
}
