/*
 * Restores the ad-unit cache from preferences. It reads a JSON array of unit ids from
 * adUnitSettingKeys. For each non-empty id, it adds the id to owner.unitIds and loads that unit's
 * saved AdUnitSetting into owner.settingMap. Exceptions, including malformed JSON, are logged and
 * not thrown.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import org.json.JSONArray;

public final class AdUnitSettingInitTask implements Runnable {
    public final AdUnitSettingManager owner;

    public AdUnitSettingInitTask(AdUnitSettingManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AdUnitSettingManager owner = this.owner;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init , thread = " + Thread.currentThread().getName());
            PrefProperty keysProperty = PrefKeys.adUnitSettingKeys;
            String keysJson;
            // The stored JSON is read inside the condition. When the property is missing or its
            // value is empty, neither unitIds nor settingMap is touched.
            if (keysProperty != null && !TextUtils.isEmpty(keysJson = (String) keysProperty.getValue())) {
                // unitIds is cleared before refilling so it matches the stored list exactly.
                // settingMap is not cleared, so entries for ids no longer listed remain.
                owner.unitIds.clear();
                JSONArray array = new JSONArray(keysJson);
                for (int i = 0; i < array.length(); i++) {
                    // optString gives an empty string for a null entry, and the emptiness check
                    // below skips it.
                    String key = array.optString(i);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init ,key = " + key);
                    if (!TextUtils.isEmpty(key)) {
                        owner.unitIds.add(key);
                        AdUnitSetting setting = AdUnitSettingManager.loadSettingFromSp(key);
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init sp ,response = " + setting);
                        owner.settingMap.put(key, setting);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the rest of the list. Ids added before it stay in unitIds, which
            // was already cleared.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, VideoLogFormatter.format("AppSetting initAdUnitSetting failed, e", e));
        }
    }
}
