package com.vallania.sdk.base.common.setting;

/**
 * AdUnitSettingHolder (the ad unit setting manager singleton) under the name its callers use.
 * (004's AdSettings, the 2.0.4.2 form of AdTypeSettingManager, stays out in 004's src/other.)
 */
public abstract class AdSettings extends AdUnitSettingHolder {
}
