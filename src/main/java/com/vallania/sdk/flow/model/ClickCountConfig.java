package com.vallania.sdk.flow.model;

/**
 * A view's "clickCount" under the flow config's viewControl: when enabled, only the
 * effectiveClick-th click counts.
 */
public final class ClickCountConfig {
    public boolean enabled;
    public int effectiveClick = 1;
}
