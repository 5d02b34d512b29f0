package com.vallania.sdk.base.common.campaign;

/**
 * Turns an MRAID state code (1 loading .. 5 hidden) into the 0-based index the bridge switches
 * on.
 */
public final class OrientationMapper {
    private OrientationMapper() {
    }

    public static int map(int state) {
        return state - 1;
    }
}
