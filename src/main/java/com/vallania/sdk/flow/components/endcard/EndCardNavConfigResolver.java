/*
 * Decides whether a template's widget style turns off the end-card nav, and checks that an ad's
 * JSON carries the assets a native end card shows. resolveNavConfig reads the TemplateStyle stored
 * under template_style in the flow context. resolveNavStyle then picks its portrait or landscape
 * widget style by the ad's orientation, and isNavHiddenByWidgetStyle inspects the nav control's
 * visibility. Lookup errors are logged and count as not hidden.
 */
package com.vallania.sdk.flow.components.endcard;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ControlStyle;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.flow.components.video.template.style.model.Orientation;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;
import com.vallania.sdk.flow.context.ComponentContext;

public abstract class EndCardNavConfigResolver {

    // ==================== Public API ====================

    /**
     * Returns the end-card nav config, disabled when the template's widget style
     * hides the nav. A missing or invalid config is returned unchanged.
     */
    public static EndCardNavConfig resolveNavConfig(EndCardNavConfig input,
                                                    ComponentContext context,
                                                    AdResponse ad) {
        // A null config, or one whose orientation is not 1 or 2, skips the style lookup and is
        // returned as it is.
        if (input == null || !input.isValidOrientation()) {
            return input;
        }

        // A null context or a missing style leads to a null nav style, which keeps the input
        // config.
        final TemplateStyle templateStyle = context == null ? null : (TemplateStyle) context.get("template_style");
        final WidgetStyle navStyle = resolveNavStyle(templateStyle, ad);

        if (!input.isValidOrientation()
                || !isNavHiddenByWidgetStyle(navStyle)) {
            return input;
        }

        VallaniaLog.log(
                VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [EndCardNavConfigResolver] nav disabled by widget_style.nav.visibility=0");

        // Orientation 0 with zero delays and empty text forms the disabled config, which
        // isValidOrientation rejects.
        return new EndCardNavConfig(0, 0, 0, "");
    }

    /**
     * Returns true only when the style has a nav control with an explicit visibility other than 1.
     * A null style, no nav entry, a null visibility or any exception leaves the nav shown.
     */
    public static boolean isNavHiddenByWidgetStyle(WidgetStyle navStyle) {
        if (navStyle == null) {
            return false;
        }

        try {
            ControlStyle nav = navStyle.properties.get("nav");
            if (nav == null) {
                return false;
            }

            final Integer visibility = nav.visibility;
            if (visibility == null) {
                return false;
            }

            // Any explicit visibility other than 1 hides the nav.
            return visibility != 1;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNavConfigResolver] isNavHiddenByWidgetStyle Failed: ", e));
            return false;
        }
    }

    /**
     * True only when the title, image URL and icon URL are all non-empty, and a null body fails.
     */
    public static boolean hasRequiredAssets(AdJsonBody adJson) {
        if (adJson == null) {
            return false;
        }
        return !TextUtils.isEmpty(adJson.getTitle())
                && !TextUtils.isEmpty(adJson.getImageUrl())
                && !TextUtils.isEmpty(adJson.getIconUrl());
    }

    // ==================== Helpers ====================

    public static WidgetStyle resolveNavStyle(TemplateStyle templateStyle, AdResponse ad) {
        // Orientation follows the ad: ort 2 is landscape, and any other value or a null ad is
        // portrait. The widget style map may hold nothing for that orientation, which gives null.
        if (templateStyle == null) {
            return null;
        }

        try {
            Orientation orientation;
            if (ad != null && ad.getOrt() == 2) {
                orientation = Orientation.LANDSCAPE;
            } else {
                orientation = Orientation.PORTRAIT;
            }

            return templateStyle.widgetStyles.get(orientation);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardNavConfigResolver] resolveNavStyleSource Failed: ", e));
            return null;
        }
    }
}
