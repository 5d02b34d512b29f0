package com.vallania.sdk.base.common.setting;

/**
 * The app setting manager singleton under the names its callers use; every field is
 * AppSettingManager.INSTANCE. Its subclasses (AppSettingHolder, SdkSettings, ...) are the same
 * holder under other names.
 */
public abstract class SettingsHolder {
    public static final AppSettingManager INSTANCE = AppSettingManager.INSTANCE;
    public static final AppSettingManager instance = INSTANCE;
    public static final AppSettingManager appSettingManager = INSTANCE;
    public static final AppSettingManager settingsManager = INSTANCE;
    public static final AppSettingManager settingManager = INSTANCE;
    public static final AppSettingManager appSettings = INSTANCE;
    public static final AppSettingManager settings = INSTANCE;
    public static final AppSettingManager appLifecycleManager = INSTANCE;
    public static final AppSettingManager manager = INSTANCE;
    public static final AppSettingManager Holder = INSTANCE;
    public static final AppSettingManager ClickSettingsHolder = INSTANCE;
    public static final AppSettingManager DeviceFilter = INSTANCE;

    public static void saveBlackDeviceState(boolean isBlack) {
        AppSettingManager.saveBlackDeviceState(isBlack);
    }
}
