/*
 * Pushes an anchor view's margins outward so it clears the visible components placed around it,
 * and keeps doing so as those components change size. bind records the anchor's current margins as
 * a base, resolves each style-map key as a view id in the container (falling back to the SDK
 * container), and attaches a layout listener to every view it finds; unbind detaches those
 * listeners and drops the state. bind and the listeners both post recomputeInsets on the
 * main-thread handler. recomputeInsets measures the visible targets on each side, adds the largest
 * to the base margins, caps the vertical total so the anchor keeps a minimum height, and writes
 * margins only when they differ.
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
import com.vallania.sdk.flow.components.video.template.style.TemplateStyleHost;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板视频 View 层组件动态边距控制器。
 * 根据映射表中各组件所在的位置及其可见尺寸，调整锚点视图的外边距。
 */
public final class TemplateVideoInsetsController implements TemplateStyleHost {

    /**
     * Main-looper handler, so recomputation always runs on the UI thread. Repeated requests
     * collapse into one because the pending task is removed before each post.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by style-map id. Only ids that resolved to a view in bind appear here, so
     * recomputeInsets skips every other entry through a null lookup.
     */
    public final HashMap<String, View> targetViews = new HashMap<>();
    /**
     * Kept so unbind can remove the exact listener instance it added to each view.
     */
    public final HashMap<View, View.OnLayoutChangeListener> listenerMap = new HashMap<>();

    public View anchorView;
    /**
     * A private copy of the map passed to bind, so later changes by the caller do not affect
     * recomputation. Null means nothing is bound.
     */
    public HashMap<String, CtaPosition> styleMap;

    /**
     * These are the anchor margins as they were when bind ran. Computed margins are always base
     * plus the required inset, so repeated recomputes never stack. unbind leaves these values as
     * they are.
     */
    public int baseTopMargin;
    public int baseBottomMargin;
    public int baseLeftMargin;
    public int baseRightMargin;

    /**
     * A single shared Runnable instance is needed so that removeCallbacks can find and cancel an
     * earlier post of the same task.
     */
    public final Runnable recomputeTask = this::recomputeInsets;

    public final void bind(View anchorView, Map<String, CtaPosition> styleMap, View container, FrameLayout sdkContainer) {
        // Clears any earlier binding first, so calling bind twice never leaves listeners on old
        // targets.
        unbind();
        if (anchorView == null) {
            return;
        }

        this.anchorView = anchorView;

        ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
        // Margins are recorded only when the anchor's params support them. Without such params,
        // recomputeInsets also returns before changing anything.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            baseTopMargin = margins.topMargin;
            baseBottomMargin = margins.bottomMargin;
            baseLeftMargin = margins.leftMargin;
            baseRightMargin = margins.rightMargin;
        }

        // With no map, styleMap stays null, so recomputeInsets returns at once even though
        // anchorView is set.
        if (styleMap == null || styleMap.isEmpty()) {
            return;
        }

        this.styleMap = new HashMap<>(styleMap);

        // 遍历内存配置表，按名字去容器内查找对应的 View 并缓存
        Context context = container.getContext();
        String packageName = context.getPackageName();

        for (Map.Entry<String, CtaPosition> entry : this.styleMap.entrySet()) {
            String xmlId = entry.getKey();
            CtaPosition position = entry.getValue();

            if (xmlId == null || position == null || position == CtaPosition.NONE) {
                continue;
            }

            // getIdentifier returns 0 when the app package has no id resource with that name, so a
            // key with no matching id is skipped without error.
            int viewId = context.getResources().getIdentifier(xmlId, "id", packageName);
            if (viewId == 0) {
                continue;
            }

            // The container is searched first and the SDK container only as a fallback. If both
            // hold the id, the container's view is used.
            View targetView = container.findViewById(viewId);
            if (targetView == null && sdkContainer != null) {
                targetView = sdkContainer.findViewById(viewId);
            }

            if (targetView == null) {
                continue;
            }

            targetViews.put(xmlId, targetView);

            // The method reference creates a new listener object each time, and listenerMap keeps
            // that exact instance for later removal.
            View.OnLayoutChangeListener listener = this::onLayoutChange;
            targetView.addOnLayoutChangeListener(listener);
            listenerMap.put(targetView, listener);
        }

        // Cancel, then post: at most one recompute is pending, and it runs on a later pass of the
        // main loop rather than inside bind.
        handler.removeCallbacks(recomputeTask);
        handler.post(recomputeTask);
    }

    public final void unbind() {
        handler.removeCallbacks(recomputeTask);

        for (Map.Entry<View, View.OnLayoutChangeListener> entry : listenerMap.entrySet()) {
            try {
                entry.getKey().removeOnLayoutChangeListener(entry.getValue());
            } catch (Throwable ignored) {
            }
        }

        listenerMap.clear();
        targetViews.clear();
        styleMap = null;
        anchorView = null;
    }

    public final void recomputeInsets() {
        try {
            if (anchorView == null || styleMap == null || styleMap.isEmpty()) {
                return;
            }

            int requiredTopHeight = 0;
            int requiredBottomHeight = 0;
            int requiredLeftWidth = 0;
            int requiredRightWidth = 0;

            // 读取缓存的可见 View 进行测量
            for (Map.Entry<String, CtaPosition> entry : styleMap.entrySet()) {
                // Entries whose view was not found, or is INVISIBLE or GONE, add nothing. Hiding a
                // component therefore shrinks that side back to its base margin on the next
                // recompute.
                View targetView = targetViews.get(entry.getKey());
                if (targetView == null || targetView.getVisibility() != View.VISIBLE) {
                    continue;
                }

                int width = targetView.getWidth();
                int height = targetView.getHeight();
                CtaPosition position = entry.getValue();

                // On each side the largest component wins rather than the sum: two bottom views
                // 120 and 200 px high give a bottom inset of 200, not 320. NONE has no case and
                // adds nothing.
                switch (position) {
                    case TOP:
                        requiredTopHeight = Math.max(requiredTopHeight, height);
                        break;
                    case BOTTOM:
                        requiredBottomHeight = Math.max(requiredBottomHeight, height);
                        break;
                    case LEFT:
                        requiredLeftWidth = Math.max(requiredLeftWidth, width);
                        break;
                    case RIGHT:
                        requiredRightWidth = Math.max(requiredRightWidth, width);
                        break;
                }
            }

            ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
            if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
                return;
            }

            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
            int targetTopMargin = baseTopMargin + requiredTopHeight;
            int targetBottomMargin = baseBottomMargin + requiredBottomHeight;
            // Horizontal margins are never capped; only the vertical pair is clamped below.
            int targetLeftMargin = baseLeftMargin + requiredLeftWidth;
            int targetRightMargin = baseRightMargin + requiredRightWidth;

            // 获取容器高度，执行安全区防挤压逻辑
            if (anchorView.getParent() instanceof View) {
                // A parent height of 0, as before the first layout, skips the cap and keeps the
                // uncapped margins.
                int containerHeight = ((View) anchorView.getParent()).getHeight();
                if (containerHeight > 0) {
                    float density = anchorView.getResources().getDisplayMetrics().density;
                    // The minimum anchor height is the larger of 160 dp in pixels and 28% of the
                    // parent height. For example, a 1000 px parent at density 2 gives max(320,
                    // 280) = 320, so the two vertical margins may total at most 680.
                    int minVideoHeight = Math.max((int) (density * 160f + 0.5f), (int) (containerHeight * 0.28f + 0.5f));
                    int maxVerticalMargin = Math.max(0, containerHeight - minVideoHeight);

                    int totalVerticalMargin = targetTopMargin + targetBottomMargin;
                    if (totalVerticalMargin > maxVerticalMargin) {
                        // Excess comes off the bottom inset first, then the top, and each side
                        // gives up only its added inset, never its base. Continuing the example
                        // with bases 20/20, a 300 px top component and a 500 px bottom one:
                        // targets 320 and 520 total 840, and the 160 excess all comes off the
                        // bottom, leaving 320 and 360.
                        int reduceAmount = totalVerticalMargin - maxVerticalMargin;
                        int availableShrinkBottom = Math.max(0, targetBottomMargin - baseBottomMargin);
                        int shrinkBottom = Math.min(reduceAmount, availableShrinkBottom);

                        targetBottomMargin -= shrinkBottom;
                        reduceAmount -= shrinkBottom;

                        // If both added insets are used up and the total still exceeds the cap
                        // because the base margins are large, the rest of the excess stays.
                        if (reduceAmount > 0) {
                            int availableShrinkTop = Math.max(0, targetTopMargin - baseTopMargin);
                            int shrinkTop = Math.min(reduceAmount, availableShrinkTop);
                            targetTopMargin -= shrinkTop;
                        }
                    }
                }
            }

            // When nothing changed, setLayoutParams is skipped, so no new layout pass is
            // requested.
            if (margins.topMargin == targetTopMargin
                    && margins.bottomMargin == targetBottomMargin
                    && margins.leftMargin == targetLeftMargin
                    && margins.rightMargin == targetRightMargin) {
                return;
            }

            margins.topMargin = targetTopMargin;
            margins.bottomMargin = targetBottomMargin;
            margins.leftMargin = targetLeftMargin;
            margins.rightMargin = targetRightMargin;
            anchorView.setLayoutParams(margins);

        } catch (Throwable e) {
            // Failures are logged rather than thrown, so an error during measurement never
            // propagates out of the posted task.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [TemplateVideoInsetsController] recompute failed: ", e));
        }
    }

    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // Layout passes that leave the target's bounds unchanged are ignored. Only a move or
        // resize schedules a recompute, and that recompute is folded into the one pending task.
        if (l == ol && t == ot && r == or && b == ob) {
            return;
        }
        handler.removeCallbacks(recomputeTask);
        handler.post(recomputeTask);
    }
}
