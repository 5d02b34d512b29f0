package com.vallania.sdk.base.common.setting;

/**
 * Holds the single shared manager, created when this class is first loaded.
 */
public abstract class AdTypeSettingHolder {

    public static final AdTypeSettingManager instance = new AdTypeSettingManager();
}
