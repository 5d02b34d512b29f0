package com.vallania.sdk.flow.model;

/**
 * A view's "clickArea" under the flow config's viewControl: when enabled, only a part (percentage,
 * at position) of the view takes clicks.
 */
public final class ClickAreaConfig {
    public boolean enabled;
    public int percentage = 100;
    public String position = "";
}
