package com.vallania.sdk.flow.components.video.template.style.model;

/**
 * Screen orientation a template style applies to.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
