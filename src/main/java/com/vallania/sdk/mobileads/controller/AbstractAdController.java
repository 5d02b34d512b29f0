package com.vallania.sdk.mobileads.controller;

import com.vallania.sdk.mobileads.adflow.AdModel;

/**
 * Root of the ad controllers: the ad unit (placement id and ad type code) the controller loads and
 * shows, and the hook that makes sure the SDK's flow registry exists before a load.
 */
public abstract class AbstractAdController {
    public final AdModel adModel;

    public AbstractAdController(int adType, String unitId) {
        this.adModel = new AdModel(unitId, adType);
    }

    public abstract void ensureInitialized();

    /** the ad type code of the controller's unit */
    public int getAdType() {
        return adModel.adType;
    }
}
