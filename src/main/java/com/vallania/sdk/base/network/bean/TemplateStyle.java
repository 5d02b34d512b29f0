/*
 * Mutable holder of template display settings: the title and CTA WidgetStyles are null by default,
 * while alignment, margin, padding, lines, text size and font have fixed defaults.
 */
package com.vallania.sdk.base.network.bean;

import com.vallania.sdk.flow.components.video.template.style.model.WidgetStyle;

public final class TemplateStyle {
    public WidgetStyle titleStyle;

    public WidgetStyle ctaStyle;

    public int alignment = 0;

    public int margin = 3;

    public String fontFamily = "";

    public int padding = 3;

    public int maxLines = 1;

    public int textSize = 3;

}
