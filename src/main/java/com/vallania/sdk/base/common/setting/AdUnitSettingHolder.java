/*
 * Creates one AdUnitSettingManager when the class loads. Every public field points to that same
 * instance, so any of these names reaches the same maps and fetch flags; the class is abstract, so
 * no instances of it are made.
 */
package com.vallania.sdk.base.common.setting;

public abstract class AdUnitSettingHolder {
    public static final AdUnitSettingManager settingManager = new AdUnitSettingManager();
    // the same manager under the names other callers use
    public static final AdUnitSettingManager INSTANCE = settingManager;
    public static final AdUnitSettingManager instance = settingManager;
    public static final AdUnitSettingManager unitSettingManager = settingManager;
    public static final AdUnitSettingManager unitSettings = settingManager;
    public static final AdUnitSettingManager adSettingManager = settingManager;
    public static final AdUnitSettingManager adUnitSetting = settingManager;
}
