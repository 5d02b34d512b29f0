package com.vallania.sdk.mobileads.adflow;

/**
 * The ad unit an ad controller runs the flow for: its unit (placement) id and ad type code. The
 * flow keeps it in the context under "default_ad_model". The versions read the type code as
 * adType, adTypeCode or type, and the id through getUnitId, getAdUnitId or getAdId.
 */
public class AdModel {
    public final String unitId;
    public final int adType;
    public final int adTypeCode;
    public final int type;

    public AdModel(String unitId, int adType) {
        this.unitId = unitId;
        this.adType = adType;
        this.adTypeCode = adType;
        this.type = adType;
    }

    public final String getUnitId() {
        return unitId;
    }

    public final String getAdUnitId() {
        return unitId;
    }

    public final String getAdId() {
        return unitId;
    }
}
