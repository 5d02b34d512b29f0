/*
 * Rebuilds the owner's ad unit key list and its AdSetting map from preferences. It parses the JSON
 * array stored under adUnitKeyList. For each non-empty key it adds the key to owner.adUnitKeys and
 * puts the setting loaded by AdSettings.loadAdSettingFromSp into owner.adSettings. Any failure is
 * logged, not thrown.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.setting.model.AdSetting;

import org.json.JSONArray;

public final class AdUnitInitTask implements Runnable {

    public final AdSettings owner;

    public AdUnitInitTask(AdSettings adSettings) {
        this.owner = adSettings;
    }

    @Override
    public final void run() {

        try {

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init , thread = " + Thread.currentThread().getName());

            if (PrefKeys.adUnitKeyList != null) {
                String keysJson = (String) PrefKeys.adUnitKeyList.getValue();
                if (!TextUtils.isEmpty(keysJson)) {

                    // The key list is cleared only when stored JSON exists, and before parsing, so
                    // malformed JSON leaves the list empty while adSettings keeps its old entries.
                    owner.adUnitKeys.clear();

                    JSONArray keys = new JSONArray(keysJson);
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.optString(i);

                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init ,key = " + key);

                        if (!TextUtils.isEmpty(key)) {

                            // A duplicate key is passed to add again, and its map entry is
                            // replaced with a fresh load.
                            owner.adUnitKeys.add(key);

                            AdSetting response = AdSettings.loadAdSettingFromSp(key);

                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init sp ,response = " + response);

                            owner.adSettings.put(key, response);

                        }
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, BannerLogFormatter.format("AppSetting initAdUnitSetting failed, e", e));
        }
    }
}
