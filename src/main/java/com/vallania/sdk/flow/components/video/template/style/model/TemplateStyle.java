/*
 * Several public fields here are second names for one map object, so the model really holds four
 * per-orientation maps, each keyed by Orientation.
 */
package com.vallania.sdk.flow.components.video.template.style.model;

import com.vallania.sdk.base.common.util.ControlStyle;

import java.util.EnumMap;
import java.util.Map;

/**
 * A template's parsed style, per orientation: component styles keyed by component id, the video
 * container and web view boxes, and the widget styles.
 */
public final class TemplateStyle {
    /**
     * An EnumMap iterates PORTRAIT before LANDSCAPE; each inner map holds one entry per component
     * id.
     */
    public final Map<Orientation, Map<String, ComponentStyle>> componentStyles = new EnumMap<>(Orientation.class);
    /**
     * This field and styles below point to the componentStyles map itself, not copies, so a put
     * through any of the three names shows in all.
     */
    public final Map<Orientation, Map<String, ComponentStyle>> orientationStyles = componentStyles;
    public final Map<Orientation, Map<String, ComponentStyle>> styles = componentStyles;
    public final Map<Orientation, ControlStyle> videoStyles = new EnumMap<>(Orientation.class);
    /**
     * primaryProperties and containerStyles are the same map object as videoStyles.
     */
    public final Map<Orientation, ControlStyle> primaryProperties = videoStyles;
    public final Map<Orientation, ControlStyle> containerStyles = videoStyles;
    public final Map<Orientation, ControlStyle> webviewStyles = new EnumMap<>(Orientation.class);
    /**
     * secondaryProperties and webViewStyles share the webviewStyles instance in the same way.
     */
    public final Map<Orientation, ControlStyle> secondaryProperties = webviewStyles;
    public final Map<Orientation, ControlStyle> webViewStyles = webviewStyles;
    public final Map<Orientation, WidgetStyle> widgetStyles = new EnumMap<>(Orientation.class);
}
