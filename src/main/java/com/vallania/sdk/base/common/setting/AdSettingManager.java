package com.vallania.sdk.base.common.setting;

/** AdTypeSettingHolder (the ad type setting manager singleton) under the name its callers use. */
public abstract class AdSettingManager extends AdTypeSettingHolder {
}
