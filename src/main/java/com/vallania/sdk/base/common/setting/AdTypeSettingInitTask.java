/*
 * Runnable that fills the manager's adTypeSettings map with what loadFromPrefs returns for
 * rewarded video and then banner, logging the thread it runs on.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;

/**
 * Loads the cached rewarded-video and banner settings from preferences into the in-memory map.
 * Other ad types are not preloaded here.
 */
public final class AdTypeSettingInitTask implements Runnable {
    public final AdTypeSettingManager settingManager;

    public AdTypeSettingInitTask(AdTypeSettingManager settingManager) {
        this.settingManager = settingManager;
    }

    @Override
    public final void run() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdTypeSetting init, thread = " + Thread.currentThread().getName());

            // 激励视频 ad type setting
            AdSettingModel rewardVideoSetting = AdTypeSettingManager.loadFromPrefs(AdType.REWARDED_VIDEO);
            settingManager.adTypeSettings.put(AdType.REWARDED_VIDEO, rewardVideoSetting);
            AdSettingModel bannerSetting = AdTypeSettingManager.loadFromPrefs(AdType.BANNER);
            settingManager.adTypeSettings.put(AdType.BANNER, bannerSetting);

        } catch (Exception e) {
            // Any exception is logged and ends the run. Because rewarded video is loaded first, a
            // failure there skips banner, while a banner failure leaves the rewarded-video entry
            // already put in the map.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("AppSetting initAdTypeSetting failed, e", e));
        }
    }
}
