package com.vallania.sdk.base.common.campaign;

/**
 * Turns an MRAID expand mode (1-based) into the 0-based index the expand dialog switches on.
 */
public final class ExpandModes {
    private ExpandModes() {
    }

    public static int indexOf(int expandMode) {
        return expandMode - 1;
    }
}
