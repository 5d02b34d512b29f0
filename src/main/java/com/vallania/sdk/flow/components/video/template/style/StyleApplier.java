/*
 * Applies a template's per-orientation component styles to the views of an end card, falling back
 * to the video ad layout. applyStyles resolves each known element id to a view and either
 * force-hides it with a placeholder style or applies its style, attributes and, where supported, a
 * loop animation. Each style used is recorded in a shared map. clear removes pending main-thread
 * runnables, cancels the dispatcher's animations and empties that map.
 */
package com.vallania.sdk.flow.components.video.template.style;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.ElementIds;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class StyleApplier {

    /**
     * Refilled on each applyStyles call, with element ids as keys and the ComponentStyle used for
     * each view as values.
     */
    public final HashMap appliedStyles;
    public final ComponentStyleApplier dispatcher;

    public StyleApplier() {
        // Uses the main looper, so runnables posted through the dispatcher run on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        appliedStyles = new HashMap<>();
        dispatcher = new ComponentStyleApplier(mainHandler, new StyleAnimator());
    }

    public HashMap applyStyles(View endCardView, FrameLayout videoAdLayout,
                               TemplateStyles templateStyles, Orientation orientation,
                               Set hideComponentIds) {
        // Cleared first. The early returns hand back this field itself, empty and not a copy, so
        // later calls change it.
        appliedStyles.clear();
        if (endCardView == null || templateStyles == null) {
            return appliedStyles;
        }

        final Context context = endCardView.getContext();
        if (context == null) {
            return appliedStyles;
        }

        if (hideComponentIds == null) {
            hideComponentIds = Collections.emptySet();
        }
        final String packageName = context.getPackageName();
        for (String id : ElementIds.ALL) {
            // Ids are looked up by name in the app package. A name with no such resource gives 0
            // and is skipped.
            final int resId = context.getResources().getIdentifier(id, "id", packageName);
            if (resId == 0) {
                continue;
            }

            // The end card is searched first, so its view wins over one with the same id in the ad
            // layout.
            View view = endCardView.findViewById(resId);
            if (view == null && videoAdLayout != null) {
                view = videoAdLayout.findViewById(resId);
            }
            if (view == null) {
                continue;
            }

            // Components to hide get a placeholder style instead of the template's one
            if (hideComponentIds.contains(id)) {
                // The recorded placeholder carries only the id, visibility 0 and clickable false.
                dispatcher.forceHide(view, id);
                ComponentStyle hideStyle = new ComponentStyle();
                hideStyle.id = id;
                hideStyle.visibility = 0;
                hideStyle.clickable = false;
                appliedStyles.put(id, hideStyle);
                continue;
            }

            ComponentStyle style = null;
            // A missing orientation map and a missing entry both fall back to a style holding only
            // the id, so every found view still goes through the dispatcher.
            final Map orientationStyles = (Map) templateStyles.stylesByOrientation.get(orientation);
            if (orientationStyles == null) {
                style = new ComponentStyle();
                style.id = id;
            } else {
                style = (ComponentStyle) orientationStyles.get(id);
                if (style == null) {
                    style = new ComponentStyle();
                    style.id = id;
                }
            }

            // Recorded before applying, so a style that throws below still appears in the result.
            // The failure is only logged and the loop moves to the next id.
            appliedStyles.put(id, style);
            try {
                dispatcher.apply(view, style);
                ComponentStyleApplier.applyAttributes(view, style);
                // Loop animations run only for ids whose capabilities include LOOP_ANIMATION.
                if (ComponentCapabilities.supports(style.id, StyleCapability.LOOP_ANIMATION)) {
                    dispatcher.styleAnimator.applyStyle(view, style.animation);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorMessageFormatter.format("    >> [ComponentStyleApplier] apply Failed: ", e));
            }
        }

        // Returns a copy, so the caller's map is unaffected by later calls.
        return new HashMap<>(appliedStyles);
    }

    public void clear() {
        try {
            // Pending runnables are removed from the handler so that none fire after clearing.
            for (Runnable runnable : (ArrayList<Runnable>) dispatcher.pendingRunnables) {
                dispatcher.handler.removeCallbacks(runnable);
            }
            dispatcher.pendingRunnables.clear();
            dispatcher.styleAnimator.cancelAll();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorMessageFormatter.format("    >> [ComponentStyleApplier] clear Failed: ", e));
        }
        // Outside the try, so the recorded styles are forgotten even if cancelling failed.
        appliedStyles.clear();
    }
}
