package com.vallania.sdk.mobileads.adflow;

/** AdModel under the 2.0.4 name. */
public class AdFlowModel extends AdModel {
    public AdFlowModel(String unitId, int adType) {
        super(unitId, adType);
    }
}
