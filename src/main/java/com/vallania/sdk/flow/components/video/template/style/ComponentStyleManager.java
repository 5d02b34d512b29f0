/*
 * Walks the known component ids, finds each view by resource name under the root or else the
 * overlay, picks that id's ComponentStyle for the orientation, and hands it to
 * ComponentStyleApplier and ComponentAnimator. Ids in componentIdWithoutStyle are force-hidden
 * instead. appliedStyles records the style chosen for each found view; reset cancels posted timers
 * and loop animators and empties it. applyStyles does not cancel work from an earlier call, so
 * those timers and loops keep running unless reset is called first.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentIds;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ComponentStyleManager {
    public final ComponentStyleApplier applier;
    public final HashMap<String, ComponentStyle> appliedStyles = new HashMap<>();

    public ComponentStyleManager() {
        // A main-looper Handler makes delayed show and hide run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        this.applier = new ComponentStyleApplier(handler, new ComponentAnimator());
    }

    public final HashMap<String, ComponentStyle> applyStyles(View root, FrameLayout overlayView, TemplateStyle style, Orientation orientation, Set<String> componentIdWithoutStyle) {
        appliedStyles.clear();

        // Early exits return the internal map, just cleared, rather than a copy.
        if (root == null || style == null) return appliedStyles;

        final Context c = root.getContext();
        if (c == null) return appliedStyles;

        final Set<String> excluded = componentIdWithoutStyle == null ? Collections.emptySet() : componentIdWithoutStyle;
        final String pkg = c.getPackageName();

        // Only the first ten entries of ComponentIds.ALL_IDS are visited.
        for (int i = 0; i < 10; i++) {
            final String id = ComponentIds.ALL_IDS[i];
            // Ids are looked up by name at runtime; 0 means the app has no such id resource.
            final int resId = c.getResources().getIdentifier(id, "id", pkg);
            if (resId == 0) continue;

            View view = root.findViewById(resId);
            // 根视图中找不到时在 overlay 中查找
            if (view == null && overlayView != null) view = overlayView.findViewById(resId);
            if (view == null) continue;

            // 如果本 id 命中排除：只隐藏 + 不可点击，跳过所有动画与定时
            if (excluded.contains(id)) {
                applier.forceHide(view, id);
                // A synthetic style records the forced state, visibility 0 and clickable 0, for
                // the caller.
                ComponentStyle hideStyle = new ComponentStyle();
                hideStyle.id = id;
                hideStyle.visibility = 0;
                hideStyle.clickable = 0;
                appliedStyles.put(id, hideStyle);
                continue;
            }

            // 没有 layoutStyles 时用空模板稳定链路
            ComponentStyle base;
            // A missing orientation map or id entry gets a style holding only the id, which still
            // passes through the applier.
            Map<String, ComponentStyle> map = style.orientationStyles.get(orientation);
            if (map == null) {
                base = new ComponentStyle();
                base.id = id;
            } else {
                base = map.get(id);
                if (base == null) {
                    base = new ComponentStyle();
                    base.id = id;
                }
            }
            appliedStyles.put(id, base);
            // The per-view try keeps one failing component from stopping the rest of the loop.
            try {
                applier.applyVisibilityAndTiming(view, base);
                ComponentStyleApplier.applyClickability(view, base);
                if (ComponentStyleRules.hasStyle(base.id, ComponentStyleType.LOOP_ANIMATION)) {
                    applier.animator.playLoopAnimation(view, base.loopAnimation);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] apply Failed: ", e));
            }
        }

        // A copy is returned, so later clears do not empty the caller's map; the ComponentStyle
        // objects inside are shared.
        return new HashMap<>(appliedStyles);
    }

    public final void reset() {
        try {
            ArrayList pending = applier.pendingRunnables;
            int size = pending.size();
            for (int i = 0; i < size; i++) {
                // Removing each posted Runnable stops show or hide callbacks from firing after
                // reset.
                applier.handler.removeCallbacks((Runnable) pending.get(i));
            }
            applier.pendingRunnables.clear();
            applier.animator.cancelAll();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ComponentStyleApplier] clear Failed: ", e));
        }
        appliedStyles.clear();
    }
}
