/*
 * Holds an immutable end-card nav setting: an orientation code, two delays and a label. create
 * clamps raw values before construction.
 */
package com.vallania.sdk.flow.components.endcard;

import android.text.TextUtils;

public final class EndCardNavConfig {

    public final int orientation;
    public final int initialDelay;
    public final int closeDelay;
    public final String text;

    public EndCardNavConfig(int orientation, int initialDelay, int closeDelay, String text) {
        this.orientation = orientation;
        this.initialDelay = initialDelay;
        this.closeDelay = closeDelay;
        // Null or empty text is stored as an empty string, so text is never null.
        this.text = TextUtils.isEmpty(text) ? "" : text;
    }

    public static EndCardNavConfig create(int orientation, int initialDelay, int closeDelay, String text) {
        // Negative delays take defaults, 3 for the initial delay and 5 for the close delay, and
        // any orientation other than 1 or 2 becomes 0. Example: create(5, -1, 8, null) yields
        // orientation 0, delays 3 and 8, and empty text.
        final int safeInitialDelay = initialDelay < 0 ? 3 : Math.max(0, initialDelay);
        final int safeCloseDelay = closeDelay < 0 ? 5 : Math.max(0, closeDelay);
        final int safeOrientation = (orientation == 1
                || orientation == 2)
                ? orientation
                : 0;
        return new EndCardNavConfig(safeOrientation, safeInitialDelay, safeCloseDelay, text);
    }

    /**
     * Orientation 0 fails this check, and resolveNavConfig uses that value for a disabled nav.
     */
    public boolean isValidOrientation() {
        return orientation == 1
                || orientation == 2;
    }
}
