package com.vallania.sdk.flow.components.video.template.style;

/**
 * Told by ComponentStyleApplier when a styled component's visibility changes, so it can relayout
 * (implemented by VideoInsetsController).
 */
public interface LayoutStyle {
}
