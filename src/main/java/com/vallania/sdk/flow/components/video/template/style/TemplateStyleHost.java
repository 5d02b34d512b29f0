package com.vallania.sdk.flow.components.video.template.style;

/**
 * Holder of template component insets that reacts to component visibility changes.
 */
public interface TemplateStyleHost {
}
