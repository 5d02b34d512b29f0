package com.vallania.sdk.base.common.mraid.v2;

/**
 * The MRAID v2 ad view, under the name the banner containers use next to the legacy
 * com.vallania.sdk.base.common.mraid.MraidAdView.
 */
public final class MraidV2AdView extends MraidAdView {
    public MraidV2AdView(MraidV2Ad ad) {
        super(ad);
    }
}
