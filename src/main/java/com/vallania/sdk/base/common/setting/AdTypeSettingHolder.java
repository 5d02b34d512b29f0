/*
 * Holds one shared AdTypeSettingManager. Every field points to that same object, so the settings
 * and fetching flags are shared whichever name a caller uses.
 */
package com.vallania.sdk.base.common.setting;

public abstract class AdTypeSettingHolder {

    public static final AdTypeSettingManager instance = new AdTypeSettingManager();
    // the same manager under the names other callers use
    public static final AdTypeSettingManager INSTANCE = instance;
    public static final AdTypeSettingManager typeSettings = instance;
    public static final AdTypeSettingManager adTypeSettingManager = instance;
    public static final AdTypeSettingManager viewSettings = instance;
    public static final AdTypeSettingManager ViewSettings = instance;
    public static final AdTypeSettingManager Companion = instance;
    public static final AdTypeSettingManager adTypeSetting = instance;
    public static final AdTypeSettingManager manager = instance;
}
