package com.vallania.sdk.flow.components.video.template.style.model;

import com.vallania.sdk.base.common.util.ControlStyle;

import java.util.HashMap;
import java.util.Map;

/**
 * Styles of the template widgets (close, nav, volume, adlogo, disclaimer, videoProgressBar) keyed
 * by widget name.
 */
public final class WidgetStyle {
    public final Map<String, ControlStyle> properties = new HashMap<>();
    public final Map<String, ControlStyle> styles = properties;
}
