/*
 * Maps placement codes to MRAID names. Any other code gives the text "null", not a null reference,
 * and toName does the same lookup.
 */
package com.vallania.sdk.base.common.mraid;

/**
 * Names of the MRAID placement types: 1 inline, 2 interstitial.
 */
public abstract class PlacementTypes {

    public static String nameOf(int placementType) {
        switch (placementType) {
            case 1:
                return "Inline";
            case 2:
                return "Interstitial";
            default:
                return "null";
        }
    }

    public static String toName(int placementType) {
        return nameOf(placementType);
    }
}
