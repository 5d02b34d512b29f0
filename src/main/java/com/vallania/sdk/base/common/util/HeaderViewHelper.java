/*
 * Moves header views and pads top bars by the top window inset so content clears the status bar
 * and display cutout, re-applying on every insets pass. applySafeTopShift and applyBarTopInset
 * register callbacks through observeInsets, which installs a View.OnApplyWindowInsetsListener and
 * requests insets now or on attach. Each pass turns the insets into one number with topInsetOf and
 * writes margins, padding or height. The amounts written are recorded in two WeakHashMaps, so a
 * later call subtracts them to recover the design values instead of stacking offsets. After each
 * callback, the insets continue through the view's own handling via dispatchInsetsToChildren.
 */
package com.vallania.sdk.base.common.util;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.WeakHashMap;

public abstract class HeaderViewHelper {

    // view -> {applied top margin, applied shift}
    public static final WeakHashMap<View, int[]> appliedShifts = new WeakHashMap<>();

    // bar -> {applied top padding, applied height, applied inset}
    private static final WeakHashMap<View, int[]> appliedBarInsets = new WeakHashMap<>();

    /**
     * Captures each view's design top margin once, with any recorded shift removed, then on each
     * insets pass shifts all views by the same amount from applyShiftToViews. A negative designTop
     * means the first non-null view's design margin is used instead. The listener goes on view, or
     * on the first non-null view when view is null. A view holds a single such listener, so a
     * later call on the same anchor replaces this one. Insets are read ignoring visibility, so a
     * hidden status bar still counts.
     */
    public static void applySafeTopShift(View view, int designTop, int designAnchorMarginTop, View... views) {
        View anchorView = view;
        try {
            if (views.length == 0) {
                return;
            }
            int[] designMargins = new int[views.length];
            View firstView = null;
            for (int index = 0; index < views.length; index++) {
                designMargins[index] = designTopMarginOf(views[index]);
                if (firstView == null && views[index] != null) {
                    firstView = views[index];
                }
            }
            if (firstView == null) {
                return;
            }
            int designTopVal = designTop < 0 ? designTopMarginOf(firstView) : designTop;
            final int anchorMarginTop = designAnchorMarginTop;
            observeInsets(anchorView != null ? anchorView : firstView, true, new InsetsCallback() {
                @Override
                public void apply(int topInset) {
                    HeaderViewHelper.applyShiftToViews(anchorMarginTop, designTopVal, views, designMargins, topInset);
                }
            });
        } catch (Throwable t) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] applySafeTopShift failed: " + t);
        }
    }

    /**
     * Adds the top inset to the bar's top padding and, when its height is a fixed positive size,
     * to its height. Insets are read with ignoreVisibility false, unlike applySafeTopShift.
     */
    public static void applyBarTopInset(View view) {
        int height;
        if (view == null) {
            return;
        }
        try {
            int paddingTop = view.getPaddingTop();
            int[] applied = appliedBarInsets.get(view);
            // Undoes an earlier application only if the padding still equals what was recorded.
            // Padding 10 with inset 60 was stored as {70, ..., 60}, so reading 70 recovers 10,
            // while padding changed elsewhere to 20 is kept as the new base.
            if (applied != null && applied[0] == paddingTop) {
                paddingTop -= applied[2];
            }
            final int originalPaddingTop = paddingTop;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                height = layoutParams.height;
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // MATCH_PARENT and WRAP_CONTENT are negative and are left alone, and a recorded height
            // of -1 never matches here.
            if (applied != null && height > 0 && applied[1] == height) {
                height -= applied[2];
            }
            final int originalHeight = height;
            observeInsets(view, false, new InsetsCallback() {
                @Override
                public void apply(int topInset) {
                    ViewGroup.LayoutParams currentParams = view.getLayoutParams();
                    // An unchanged inset leaves height and padding untouched, avoiding a
                    // setLayoutParams or setPadding call on every pass.
                    if (currentParams != null && originalHeight > 0 && currentParams.height != originalHeight + topInset) {
                        currentParams.height = originalHeight + topInset;
                        view.setLayoutParams(currentParams);
                    }
                    int newPaddingTop = originalPaddingTop + topInset;
                    if (view.getPaddingTop() != newPaddingTop) {
                        view.setPadding(view.getPaddingLeft(), newPaddingTop, view.getPaddingRight(), view.getPaddingBottom());
                    }
                    // Records the padding, the height (-1 when not fixed) and the inset so the
                    // next call can subtract this inset.
                    appliedBarInsets.put(view, new int[]{newPaddingTop, originalHeight > 0 ? originalHeight + topInset : -1, topInset});
                }
            });
        } catch (Throwable t) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] applyBarTopInset failed: " + t);
        }
    }

    /**
     * Each insets pass reports one top inset to the callback and then continues default dispatch.
     * If the view is already attached, insets are requested immediately; otherwise
     * AttachStateListener requests them once on attach. A null view or callback does nothing.
     */
    public static void observeInsets(final View view, final boolean ignoreVisibility, final InsetsCallback insetsCallback) {
        if (view == null || insetsCallback == null) {
            return;
        }
        try {
            view.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View target, WindowInsets windowInsets) {
                    // A failing callback is logged so the insets are still dispatched below.
                    try {
                        insetsCallback.apply(HeaderViewHelper.topInsetOf(windowInsets, ignoreVisibility));
                    } catch (Throwable t) {
                        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                        VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] onApplyWindowInsets failed: " + t);
                    }
                    return HeaderViewHelper.dispatchInsetsToChildren(target, windowInsets);
                }
            });
            if (view.isAttachedToWindow()) {
                view.requestApplyInsets();
            } else {
                view.addOnAttachStateChangeListener(new AttachStateListener());
            }
        } catch (Throwable t) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] observe failed: " + t);
        }
    }

    /**
     * Setting an OnApplyWindowInsetsListener replaces the view's own onApplyWindowInsets handling,
     * so calling it here restores that handling and returns its result for further dispatch. A
     * null result or an exception falls back to the unchanged insets.
     */
    public static WindowInsets dispatchInsetsToChildren(View view, WindowInsets windowInsets) {
        if (view != null) {
            try {
                WindowInsets onApplyWindowInsets = view.onApplyWindowInsets(windowInsets);
                return onApplyWindowInsets != null ? onApplyWindowInsets : windowInsets;
            } catch (Throwable t) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] dispatchToChildren failed: " + t);
            }
        }
        return windowInsets;
    }

    /**
     * Reduces insets to one non-negative top value. From API 30 it uses the status-bar inset type,
     * visible or ignoring visibility. Below that, it uses DeviceUtils.getStatusBarHeight when
     * ignoring visibility, otherwise the system window top. From API 28 a display cutout raises
     * the value to the cutout's safe top, e.g. status bar 72 and cutout 96 give 96. Null insets
     * give 0, or the status-bar height when ignoring visibility.
     */
    public static int topInsetOf(WindowInsets windowInsets, boolean ignoreVisibility) {
        int systemWindowInsetTop;
        if (windowInsets == null) {
            if (!ignoreVisibility) {
                return 0;
            }
            try {
                return DeviceUtils.getStatusBarHeight();
            } catch (Throwable t) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] topInsetOf failed: " + t);
                return Math.max(ignoreVisibility ? DeviceUtils.getStatusBarHeight() : 0, 0);
            }
        }
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 30) {
                Insets insetsIgnoringVisibility = ignoreVisibility ?
                        windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()) :
                        windowInsets.getInsets(WindowInsets.Type.statusBars());
                systemWindowInsetTop = insetsIgnoringVisibility == null ? 0 : insetsIgnoringVisibility.top;
            } else {
                systemWindowInsetTop = ignoreVisibility ? DeviceUtils.getStatusBarHeight() : windowInsets.getSystemWindowInsetTop();
            }
            if (sdkInt >= 28) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    systemWindowInsetTop = Math.max(systemWindowInsetTop, displayCutout.getSafeInsetTop());
                }
            }
            return Math.max(systemWindowInsetTop, 0);
        } catch (Throwable t) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] topInsetOf failed: " + t);
            return Math.max(ignoreVisibility ? DeviceUtils.getStatusBarHeight() : 0, 0);
        }
    }

    /**
     * Returns the current top margin minus the shift recorded for the view, but only while the
     * margin still equals the recorded value. Margin 96 with record {96, 56} gives 40, while
     * margin 100 is returned as is. Views without MarginLayoutParams give 0.
     */
    public static int designTopMarginOf(View view) {
        int topMargin;
        ViewGroup.LayoutParams layoutParams;
        int[] shift;
        int appliedShift;
        if (view != null && (layoutParams = view.getLayoutParams()) instanceof ViewGroup.MarginLayoutParams) {
            topMargin = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
        } else {
            topMargin = 0;
        }
        if (view == null) {
            return topMargin;
        }
        try {
            shift = appliedShifts.get(view);
        } catch (Throwable t) {
            VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
            VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] designTopMarginOf failed: " + t);
            return topMargin;
        }
        if (shift != null && shift[0] == topMargin) {
            appliedShift = shift[1];
            return topMargin - appliedShift;
        }
        return topMargin;
    }

    /**
     * shift = inset + anchor margin - designTop, floored at 0. With inset 80, anchor margin 16 and
     * designTop 40, the shift is 56, so a view with design margin 40 moves to 96. An inset of 20
     * gives -4, floored to 0, which restores the design margins.
     */
    public static void applyShiftToViews(int designAnchorMarginTop, int designTop, View[] views, int[] designMargins, int statusBarTop) {
        int shift = (statusBarTop + designAnchorMarginTop) - designTop;
        if (shift < 0) {
            shift = 0;
        }
        for (int index = 0; index < views.length; index++) {
            View view = views[index];
            int designMargin = designMargins[index];
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    if (marginLayoutParams.topMargin != designMargin + shift) {
                        marginLayoutParams.topMargin = designMargin + shift;
                        view.setLayoutParams(marginLayoutParams);
                    }
                }
            }
            // The shift is recorded for every non-null view, including those without
            // MarginLayoutParams whose margin was not changed.
            try {
                if (view != null) {
                    appliedShifts.put(view, new int[]{designMargin + shift, shift});
                }
            } catch (Throwable t) {
                VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
                VallaniaLog.log(adLogEvent, "    >> [TopInsetsApplier] rememberAppliedShift failed: " + t);
            }
        }
    }

    // Names other callers give applySafeTopShift, applyBarTopInset and dispatchInsetsToChildren.
    public static void apply(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void applyOffsets(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void applyTopSafeArea(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void adjustTopSpacing(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void applyTopInset(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void applyRoundBackground(View view, int designTop, int designAnchorMarginTop, View... views) {
        applySafeTopShift(view, designTop, designAnchorMarginTop, views);
    }

    public static void applyInsets(View view) {
        applyBarTopInset(view);
    }

    public static WindowInsets handleInsets(View view, WindowInsets windowInsets) {
        return dispatchInsetsToChildren(view, windowInsets);
    }

    /** Receives the top inset on each insets pass. */
    public interface InsetsCallback {
        void apply(int topInset);
    }

    /** Requests insets once the view is attached, then removes itself. */
    public static final class AttachStateListener implements View.OnAttachStateChangeListener {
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
