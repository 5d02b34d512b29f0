package com.vallania.sdk.base.common.mraid.v2;

/**
 * A resized ad's box and its close control, in dp: position, size, the close control's absolute
 * position and the requested close position.
 */
public final class CloseArea {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int closeX;
    public final int closeY;
    public final int customClosePosition;

    public CloseArea(int x, int y, int width, int height, int closeX, int closeY, int customClosePosition) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.closeX = closeX;
        this.closeY = closeY;
        this.customClosePosition = customClosePosition;
    }
}
