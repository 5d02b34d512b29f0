package com.vallania.sdk.base.common.setting;

/** AdUnitSettingHolder (the ad unit setting manager singleton) under the name its callers use. */
public abstract class SettingManager extends AdUnitSettingHolder {
}
