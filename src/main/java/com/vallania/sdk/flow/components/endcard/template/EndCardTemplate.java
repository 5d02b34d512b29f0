/*
 * Base for end-card templates that style their root view and route touches to TemplateActions.
 * applyStyle runs ComponentStyleManager over getView() and keeps the resulting styles by component
 * key. Click handlers then drop touches on any component whose style sets visibility to 0. Ad-area
 * touches may first pass through an EndCardCtaPopupController set by applyHeader, which can defer
 * the touch-down action, while CTA touches go straight to onTouchDown.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.view.View;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.endcard.EndCardCtaPopupController;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.video.template.style.ComponentStyleManager;
import com.vallania.sdk.flow.components.video.template.style.model.ComponentStyle;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

import java.util.Collections;
import java.util.HashMap;

public abstract class EndCardTemplate implements EndCardTemplateLayer {

    public final ComponentStyleManager styleEngine = new ComponentStyleManager();
    public final HashMap<String, ComponentStyle> viewStyles = new HashMap<>();
    /**
     * getTemplateId returns this value unchanged.
     */
    public int styleVersion;

    /**
     * Set by applyHeader; while it is null, ad-area touches act at once.
     */
    public EndCardCtaPopupController clickListener;

    /**
     * Returns whether ad area clicking is enabled.
     */
    public boolean isClickEnabled() {
        // Overridable switch checked first by both click handlers. Returning false ignores every
        // bound touch.
        return true;
    }

    // ==================== EndCardTemplateView Implementation ====================

    @Override
    public final int getTemplateId() {
        return styleVersion;
    }

    @Override
    public final void applyStyle(TemplateStyle style, Orientation orientation) {
        // Styles are replaced only when both a style and a root view exist; otherwise the previous
        // map is kept. Failures are logged, not thrown.
        try {
            View rootView = getView();
            if (style != null && rootView != null) {
                HashMap<String, ComponentStyle> appliedStyles = styleEngine.applyStyles(rootView, null,
                        style, orientation, Collections.emptySet());
                // Store applied styles for click handling
                viewStyles.clear();
                // Because the map was cleared first, keys missing from the new result no longer
                // apply old visibility rules.
                viewStyles.putAll(appliedStyles);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [" + getClass().getSimpleName() + "] applyTemplateStyle Failed: " + e);
        }
    }

    @Override
    public final void applyHeader(EndCardCtaPopupController listener) {
        this.clickListener = listener;
    }

    public final void bindAdAreaClick(View view, String adAreaKey, TemplateActions actions) {
        if (view == null || actions == null) {
            return;
        }
        // Touches are bound through AdViewHelper, so handlers receive touch coordinates. A null
        // view or null actions binds nothing.
        AdViewHelper.setTouchCallback(view, (v, x, y) -> this.handleAdAreaClick(adAreaKey, actions, v, x, y));
    }

    public final void bindCtaClick(View view, TemplateActions actions) {
        // CTA touches look up the fixed key endcard_cta_button, so a style that hides that
        // component also blocks its clicks.
        String adAreaKey = "endcard_cta_button";
        if (view == null || actions == null) {
            return;
        }
        AdViewHelper.setTouchCallback(view, (v, x, y) -> this.handleDirectClick(adAreaKey, actions, v, x, y));
    }

    public final void clearStyles() {
        try {
            // Errors during reset are swallowed.
            styleEngine.reset();
            viewStyles.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Skips the popup controller entirely. If clicks are enabled and the component is not styled
     * invisible, onTouchDown fires with the touch point.
     */
    public final void handleDirectClick(String adAreaKey, TemplateActions actions, View v, float x, float y) {
        try {
            // Check if clicking is enabled
            if (!isClickEnabled()) {
                return;
            }
            if (adAreaKey != null) {
                // A component styled with visibility 0 takes no clicks
                ComponentStyle componentStyle = viewStyles.get(adAreaKey);
                if (componentStyle != null) {
                    if (componentStyle.visibility != null) {
                        // For example, a style with visibility 0 under endcard_cta_button returns
                        // here. A null visibility or no style entry lets the touch through.
                        if (componentStyle.visibility == 0) {
                            return;
                        }
                    }
                }
            }
            actions.onTouchDown(x, y);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [" + getClass().getSimpleName() + "] bindDirectClick onClick Failed: " + e);
        }
    }

    public final void handleAdAreaClick(String adAreaKey, TemplateActions actions, View v, float x, float y) {
        try {
            // Check if clicking is enabled
            if (!isClickEnabled()) {
                return;
            }
            if (adAreaKey != null) {
                // A component styled with visibility 0 takes no clicks
                ComponentStyle componentStyle = viewStyles.get(adAreaKey);
                if (componentStyle != null) {
                    if (componentStyle.visibility != null) {
                        if (componentStyle.visibility == 0) {
                            return;
                        }
                    }
                }
            }
            // The touch-down is wrapped so the popup controller can run it later. When show
            // returns true the controller owns the action and it is not run here; otherwise it
            // runs immediately.
            Runnable clickAction = () -> actions.onTouchDown(x, y);
            if (clickListener == null
                    || !clickListener.show(x, y, clickAction)) {
                clickAction.run();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [" + getClass().getSimpleName() + "] bindAdAreaClick onClick Failed: " + e);
        }
    }

    /**
     * These bindClick and bindTouch overloads are aliases: the keyed ones bind ad-area handling
     * and the unkeyed ones bind CTA handling.
     */
    public final void bindClick(View view, String adAreaKey, TemplateActions actions) { bindAdAreaClick(view, adAreaKey, actions); }

    public final void bindClick(View view, TemplateActions actions) { bindCtaClick(view, actions); }

    public final void bindTouchArea(View view, String adAreaKey, TemplateActions actions) { bindAdAreaClick(view, adAreaKey, actions); }

    public final void bindTouchButton(View view, TemplateActions actions) { bindCtaClick(view, actions); }
}
