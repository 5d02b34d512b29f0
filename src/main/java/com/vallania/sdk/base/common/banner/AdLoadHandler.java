package com.vallania.sdk.base.common.banner;

/**
 * Links a web ad's client and page callbacks back to the BannerAdView they report to.
 */
public final class AdLoadHandler {
    public final BannerAdView bannerView;

    public AdLoadHandler(BannerAdView bannerView) {
        this.bannerView = bannerView;
    }
}
