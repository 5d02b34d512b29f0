package com.vallania.sdk.base.common.setting;

public abstract class AdUnitSettingHolder {
    /**
     * One shared manager for the process, created when this class loads.
     */
    public static final AdUnitSettingManager settingManager = new AdUnitSettingManager();
}
