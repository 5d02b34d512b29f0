/*
 * Moves an anchor view's margins outward so it clears views pinned to its edges, each named by a
 * resource id string and an AnchorMode. attach stores the anchor and records its current margins
 * as the base. Rule targets are found by id under the root or the fullscreen container, and each
 * gets a layout listener; those listeners, like attach, post a single recompute on the main
 * thread. recompute adds the tallest or widest visible target on each edge to the base, caps
 * vertical growth so part of the parent stays free, and applies the result. detach removes the
 * listeners and clears all state.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.template.style.LayoutStyle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VideoInsetsController implements LayoutStyle {

    /**
     * Main-looper handler; every recompute is posted here, so margin changes happen on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public View anchorView;
    /**
     * Margins the anchor had at attach time. recompute always adds to these, never to the current
     * margins, so repeated runs do not stack.
     */
    public int baseLeft;
    public int baseTop;
    public int baseRight;
    public int baseBottom;

    /**
     * Copy of the rules keyed by view id name; null while detached.
     */
    public HashMap<String, AnchorMode> insetsRules;
    public final HashMap<String, View> viewsById = new HashMap<>();
    /**
     * Each listener is kept by the view it was added to, so detach can remove exactly those.
     */
    public final HashMap<View, View.OnLayoutChangeListener> listeners = new HashMap<>();

    /**
     * One shared Runnable instance, so calling removeCallbacks before post collapses a burst of
     * layout changes into one pending recompute.
     */
    public final Runnable recomputeTask = this::recompute;

    public void attach(View anchorView, View rootView, FrameLayout fullscreenContainerRoot) {
        Map<String, AnchorMode> insetsRules = Collections.emptyMap();
        // Clears listeners and state left by an earlier attach, so a second attach does not keep
        // old targets registered.
        detach();

        if (anchorView == null) {
            return;
        }
        this.anchorView = anchorView;

        cacheBaseMargins(anchorView);

        if (insetsRules == null || insetsRules.isEmpty()) {
            return;
        }
        this.insetsRules = new HashMap<>(insetsRules);

        Context context = rootView.getContext();
        String packageName = context.getPackageName();

        for (Map.Entry<String, AnchorMode> entry : this.insetsRules.entrySet()) {
            String id = entry.getKey();
            AnchorMode anchorMode = entry.getValue();
            if (anchorMode == null || anchorMode == AnchorMode.NONE || id == null) {
                continue;
            }
            // Rule keys are resource entry names looked up in the app's package; a name that
            // resolves to 0 has no id and is skipped.
            int resId = context.getResources().getIdentifier(id, "id", packageName);
            if (resId == 0) {
                continue;
            }
            View targetView = rootView.findViewById(resId);
            // A target that is not under rootView is searched for again under the fullscreen
            // container root.
            if (targetView == null && fullscreenContainerRoot != null) {
                targetView = fullscreenContainerRoot.findViewById(resId);
            }
            if (targetView == null) {
                continue;
            }

            viewsById.put(id, targetView);
            View.OnLayoutChangeListener listener = this::onLayoutChange;
            targetView.addOnLayoutChangeListener(listener);
            listeners.put(targetView, listener);
        }

        handler.removeCallbacks(recomputeTask);
        handler.post(recomputeTask);
    }

    public void detach() {
        handler.removeCallbacks(recomputeTask);

        for (Map.Entry<View, View.OnLayoutChangeListener> entry : listeners.entrySet()) {
            View v = entry.getKey();
            try {
                // Removal errors are swallowed so that one failing view does not stop the
                // remaining listeners from being removed.
                v.removeOnLayoutChangeListener(entry.getValue());
            } catch (Throwable ignore) {
            }
        }
        listeners.clear();
        viewsById.clear();

        insetsRules = null;
        anchorView = null;
    }

    private void cacheBaseMargins(View view) {
        ViewGroup.LayoutParams lpk = view.getLayoutParams();
        if (lpk instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lpk;
            baseLeft = lp.leftMargin;
            baseTop = lp.topMargin;
            baseRight = lp.rightMargin;
            baseBottom = lp.bottomMargin;
        }
    }

    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only bounds that actually moved or resized schedule a recompute.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
        }
        handler.removeCallbacks(recomputeTask);
        handler.post(recomputeTask);
    }

    public void recompute() {
        try {
            if (anchorView == null) {
                return;
            }
            if (insetsRules == null || insetsRules.isEmpty()) {
                return;
            }

            int topAdd = 0;
            int bottomAdd = 0;
            int leftAdd = 0;
            int rightAdd = 0;

            for (Map.Entry<String, AnchorMode> entry : insetsRules.entrySet()) {
                View target = viewsById.get(entry.getKey());
                if (target == null) {
                    continue;
                }
                // Targets that are not visible add nothing to any edge.
                if (target.getVisibility() != View.VISIBLE) {
                    continue;
                }

                int w = target.getWidth();
                int h = target.getHeight();
                // AnchorMode ordinals: 1 top, 2 bottom, 3 left, 4 right
                switch (entry.getValue().ordinal()) {
                    case 1:
                        // On each edge the largest target wins rather than the sum: top bars of
                        // 100 and 150 px give a topAdd of 150.
                        topAdd = Math.max(topAdd, h);
                        break;
                    case 2:
                        bottomAdd = Math.max(bottomAdd, h);
                        break;
                    case 3:
                        leftAdd = Math.max(leftAdd, w);
                        break;
                    case 4:
                        rightAdd = Math.max(rightAdd, w);
                        break;
                    default:
                        break;
                }
            }

            ViewGroup.LayoutParams lpk = anchorView.getLayoutParams();
            // Margins can only be written through MarginLayoutParams; with any other params the
            // anchor is left unchanged.
            if (!(lpk instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lpk;

            int desiredTop = baseTop + topAdd;
            int desiredBottom = baseBottom + bottomAdd;
            int desiredLeft = baseLeft + leftAdd;
            int desiredRight = baseRight + rightAdd;

            int parentH = 0;
            if (anchorView.getParent() instanceof View) {
                parentH = ((View) anchorView.getParent()).getHeight();
            }
            // The cap applies only once the parent has a measured height; before that, the desired
            // margins are used uncapped.
            if (parentH > 0) {
                float density = anchorView.getResources().getDisplayMetrics().density;
                int bottomMinHeight = (int) (density * 160.0f + 0.5f);

                int bottomMajorHeight = (int) (parentH * 0.28f + 0.5f);

                int reservedMinHeight = Math.max(bottomMinHeight, bottomMajorHeight);

                // Keep at least max(160dp, 28% of the parent height) free of vertical margins
                int maxTotalVertical = Math.max(0, parentH - reservedMinHeight);

                int totalVertical = desiredTop + desiredBottom;
                // Overflow is taken first from the bottom's added part, then from the top's, and
                // never below the base margins. Example: a 1000 px parent at density 2 reserves
                // max(320, 280) = 320, so the cap is 680. With base top 0, base bottom 40, topAdd
                // 300 and bottomAdd 500, the total is 300 + 540 = 840. The overflow of 160 comes
                // off the bottom, leaving it at 380.
                if (totalVertical > maxTotalVertical) {

                    int overflow = totalVertical - maxTotalVertical;
                    int extraBottom = Math.min(overflow, Math.max(0, desiredBottom - baseBottom));
                    desiredBottom -= extraBottom;
                    overflow -= extraBottom;

                    if (overflow > 0) {
                        int extraTop = Math.min(overflow, Math.max(0, desiredTop - baseTop));
                        desiredTop -= extraTop;
                    }
                }
            }

            // Skips setLayoutParams when nothing changed, which avoids a needless relayout.
            if (lp.topMargin == desiredTop
                    && lp.bottomMargin == desiredBottom
                    && lp.leftMargin == desiredLeft
                    && lp.rightMargin == desiredRight) {
                return;
            }

            lp.topMargin = desiredTop;
            lp.bottomMargin = desiredBottom;
            lp.leftMargin = desiredLeft;
            lp.rightMargin = desiredRight;
            anchorView.setLayoutParams(lp);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [TemplateVideoInsetsController] recompute failed: ", t));
        }
    }
}
