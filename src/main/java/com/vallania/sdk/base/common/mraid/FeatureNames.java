package com.vallania.sdk.base.common.mraid;

/**
 * Names of the MRAID features a page may ask about, by their code (1 to 6).
 */
public abstract class FeatureNames {

    public static String nameOf(int feature) {
        switch (feature) {
            case 1:
                return "SMS";
            case 2:
                return "TEL";
            case 3:
                return "CALENDAR";
            case 4:
                return "STORE_PICTURE";
            case 5:
                return "INLINE_VIDEO";
            case 6:
                return "VPAID";
            default:
                return "null";
        }
    }
}
