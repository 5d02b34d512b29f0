package com.vallania.sdk.base.common.banner;

/**
 * How a web ad view is shown: as an interstitial, or as the end card of a video ad (which is shown
 * full screen too). A banner passes no display type.
 */
public enum DisplayType {
    INTERSTITIAL,
    END_CARD
}
