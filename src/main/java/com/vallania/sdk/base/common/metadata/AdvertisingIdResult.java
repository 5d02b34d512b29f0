package com.vallania.sdk.base.common.metadata;

/** The advertising id and limit-ad-tracking flag read from Play services; either may be null. */
public final class AdvertisingIdResult {
    public final String gaid;
    public final Boolean limitAdTracking;

    public AdvertisingIdResult(String gaid, Boolean limitAdTracking) {
        this.gaid = gaid;
        this.limitAdTracking = limitAdTracking;
    }
}
