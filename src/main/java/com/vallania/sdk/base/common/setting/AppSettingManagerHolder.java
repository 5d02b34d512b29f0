package com.vallania.sdk.base.common.setting;

/** SettingsHolder (the app setting manager singleton) under the name its callers use. */
public abstract class AppSettingManagerHolder extends SettingsHolder {
}
