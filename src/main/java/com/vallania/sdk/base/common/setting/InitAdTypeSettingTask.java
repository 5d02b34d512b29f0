/*
 * A Runnable that fills the manager's settings map from cache for the interstitial, banner and
 * rewarded video types, logging the thread it runs on. The manager is passed in at construction
 * and changed in place; any Exception is logged rather than thrown, so it is safe to hand to an
 * executor.
 */
package com.vallania.sdk.base.common.setting;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class InitAdTypeSettingTask implements Runnable {
    public final AdTypeSettingManager adTypeSetting;

    public InitAdTypeSettingTask(AdTypeSettingManager adTypeSettingManager) {
        this.adTypeSetting = adTypeSettingManager;
    }

    @Override
    public final void run() {
        AdTypeSettingManager adTypeSetting = this.adTypeSetting;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AdTypeSetting init, thread = " + Thread.currentThread().getName());
            // load the cached setting of each ad type into the manager
            AdType interstitial = AdType.INTERSTITIAL;
            // Loads run in order, interstitial, banner, then rewarded video, and each put replaces
            // any earlier entry; if the banner load throws, interstitial stays loaded and rewarded
            // video is not loaded on this run.
            adTypeSetting.settings.put(interstitial, AdTypeSettingManager.loadCachedSetting(interstitial));
            AdType banner = AdType.BANNER;
            adTypeSetting.settings.put(banner, AdTypeSettingManager.loadCachedSetting(banner));
            AdType rewardedVideo = AdType.REWARDED_VIDEO;
            adTypeSetting.settings.put(rewardedVideo, AdTypeSettingManager.loadCachedSetting(rewardedVideo));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    VideoLogFormatter.format("AppSetting initAdTypeSetting failed, e", e));
        }
    }
}
