package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * Why the web-only playback timers are paused: a CTA popup, the exit dialog, the activity
 * lifecycle, or the page (H5) itself. Timers run again once no reason is left.
 */
public enum HybridTemplateState {
    CTA_POP,
    DIALOG,
    LIFECYCLE,
    H5
}
