/*
 * Keeps a root view's left, right and bottom padding equal to the system insets by installing a
 * window-insets listener on it. install registers the listener and asks for an insets pass. On
 * each pass the listener checks an optional EnabledGetter, gets values from computeInsets or uses
 * EMPTY, updates the padding only if it changed, and then passes the insets on to
 * HeaderViewHelper.handleInsets. computeInsets chooses its strategy by API level, and top padding
 * is never touched.
 */
package com.vallania.sdk.flow.components;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.HeaderViewHelper;

public final class RootBottomInsetsApplier {

    /**
     * Queried on every insets dispatch, so a change in its answer only shows up at the next
     * dispatch.
     */
    public interface EnabledGetter {
        boolean isEnabled();
    }

    /**
     * Install listener on the provided rootHost view.
     * Listener reads system insets and applies them as padding on rootHost.
     *
     * @param rootHost The view to apply padding to.
     * @param enabledGetter If provided and returns false, listener resets the padding to zero.
     * @param consumeResult If true, navigation bar insets are read ignoring their visibility.
     */
    public static void install(View rootHost, EnabledGetter enabledGetter, boolean consumeResult) {
        if (rootHost == null) return;

        try {
            rootHost.setOnApplyWindowInsetsListener((v, insets) -> {
                try {
                    InsetsValues iv;

                    // A null getter counts as enabled; when disabled, EMPTY resets left, right and
                    // bottom padding to 0.
                    if (enabledGetter != null && !enabledGetter.isEnabled()) {
                        iv = InsetsValues.EMPTY;
                    } else {
                        iv = computeInsets(insets, consumeResult);
                    }

                    final int left = iv.left;
                    final int right = iv.right;
                    final int bottom = iv.bottom;

                    // Skips setPadding when nothing changed, avoiding a redundant layout request
                    // on repeated dispatches.
                    if (v.getPaddingLeft() != left
                            || v.getPaddingRight() != right
                            || v.getPaddingBottom() != bottom) {
                        v.setPadding(left, v.getPaddingTop(), right, bottom);
                    }

                } catch (Throwable tt) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                            LogFormatter.concat("    >> [RootBottomInsetsApplier] onApplyWindowInsets failed: ", tt));
                }

                // Reached even when the padding step threw, so the insets are always forwarded and
                // the helper's result is returned.
                return HeaderViewHelper.handleInsets(v, insets);
            });

            // Triggers the first dispatch, so padding is applied now rather than at the next
            // insets change.
            rootHost.requestApplyInsets();

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.concat("    >> [RootBottomInsetsApplier] install failed: ", e));
        }
    }

    public static InsetsValues computeInsets(WindowInsets insets, boolean consumeResult) {
        if (insets == null) return InsetsValues.EMPTY;

        int left = 0;
        int right = 0;
        int bottom = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            try {
                // With consumeResult true, a hidden navigation bar still reserves its space.
                Insets nav = consumeResult
                        ? insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
                        : insets.getInsets(WindowInsets.Type.navigationBars());
                if (nav != null) {
                    left = nav.left;
                    right = nav.right;
                    bottom = nav.bottom;
                }
            } catch (Throwable ignored) {
            }

            // Each inset type sits in its own try, so a failure keeps the values gathered so far.
            // Per side, the largest value wins: for example, nav bottom 48, tappable bottom 63 and
            // cutout bottom 0 give a bottom of 63.
            try {
                Insets tap = insets.getInsets(WindowInsets.Type.tappableElement());
                if (tap != null) {
                    left = Math.max(left, tap.left);
                    right = Math.max(right, tap.right);
                    bottom = Math.max(bottom, tap.bottom);
                }
            } catch (Throwable ignored) {
            }

            try {
                Insets cut = insets.getInsets(WindowInsets.Type.displayCutout());
                if (cut != null) {
                    left = Math.max(left, cut.left);
                    right = Math.max(right, cut.right);
                    bottom = Math.max(bottom, cut.bottom);
                }
            } catch (Throwable ignored) {
            }

            return new InsetsValues(left, right, bottom);
        }

        // P/Q fallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Used only when a cutout exists, taking the per-side max of the system window inset
            // and the cutout safe inset; a null cutout falls through to plain system window
            // insets.
            try {
                DisplayCutout dc = insets.getDisplayCutout();
                if (dc != null) {
                    left = Math.max(insets.getSystemWindowInsetLeft(), dc.getSafeInsetLeft());
                    right = Math.max(insets.getSystemWindowInsetRight(), dc.getSafeInsetRight());
                    bottom = Math.max(insets.getSystemWindowInsetBottom(), dc.getSafeInsetBottom());
                    return new InsetsValues(left, right, bottom);
                }
            } catch (Throwable ignored) {
            }
        }

        // The path below P, or on P/Q with no cutout.
        try {
            left = insets.getSystemWindowInsetLeft();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            return new InsetsValues(left, right, bottom);
        } catch (Throwable ignored) {
        }

        return InsetsValues.EMPTY;
    }

    /**
     * An immutable left/right/bottom triple in pixels; EMPTY is a shared all-zero instance used
     * for null insets, the disabled state and total failure.
     */
    public static final class InsetsValues {
        public static final InsetsValues EMPTY = new InsetsValues(0, 0, 0);

        public final int left;
        public final int right;
        public final int bottom;

        public InsetsValues(int l, int r, int b) {
            this.left = l;
            this.right = r;
            this.bottom = b;
        }
    }
}
