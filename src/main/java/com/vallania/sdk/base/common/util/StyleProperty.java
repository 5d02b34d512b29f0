package com.vallania.sdk.base.common.util;

/**
 * A widget style as the HTML template reads it: the layout of {@link ControlStyle} plus colours,
 * font and gravity.
 */
public class StyleProperty extends ControlStyle {
    public String color;
    public String backgroundColor;
    public String font;
    public int gravity;
}
