package com.vallania.sdk.base.common.util;

/**
 * A box computed by LayoutCalculator, in px: its left and top offset in the parent and its size.
 */
public final class LayoutBounds {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public LayoutBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
