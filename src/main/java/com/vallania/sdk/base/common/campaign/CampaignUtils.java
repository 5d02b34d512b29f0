package com.vallania.sdk.base.common.campaign;

/**
 * Turns the SDK's 1-based codes (MRAID states, features, close positions, orientations, event
 * types, AdLoadError reasons, thread modes) into the 0-based index their switches select on.
 * Also names the type of the unused cause argument of AdLoadError.
 */
public final class CampaignUtils {
    private CampaignUtils() {
    }

    public static int ordinal(int code) {
        return code - 1;
    }

    public static int ordinalOf(int code) {
        return code - 1;
    }

    public static int toCode(int code) {
        return code - 1;
    }

    /** AdLoadError reason to its case: NO_FILL 1, NO_FILL_ERROR_UNIT_ID 2, BLACK_DEVICE 3, ... */
    public static int toErrorType(int reason) {
        return reason - 1;
    }

    /** Thread mode 1 core requests, 2 tracker, 3 IO to executor index 0, 1, 2. */
    public static int toExecutorIndex(int threadMode) {
        return threadMode - 1;
    }
}
