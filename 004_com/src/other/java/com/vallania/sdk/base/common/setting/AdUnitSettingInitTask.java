/*
 * Restores the ad unit list and each unit's saved setting from preferences into an
 * AdUnitSettingManager, run as a Runnable. The stored value is a JSON array of unit keys. Each
 * non-empty key is added to the manager's unitIds, and its setting, loaded with
 * AdUnitSettingManager.loadFromSp, is put into adUnitSettings. Any exception, such as malformed
 * JSON, is caught and logged.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceProperty;
import com.vallania.sdk.base.common.setting.model.AdUnitSettingResponse;

import org.json.JSONArray;

public final class AdUnitSettingInitTask implements Runnable {
    public final AdUnitSettingManager settingManager;

    public AdUnitSettingInitTask(AdUnitSettingManager settingManager) {
        this.settingManager = settingManager;
    }

    @Override
    public final void run() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init , thread = " + Thread.currentThread().getName());

            PreferenceProperty property = PreferenceKeys.adUnitKeyList;
            if (property != null) {

                String valueString = (String) property.getValue();
                // An empty stored list returns before unitIds is cleared, so the manager keeps
                // whatever ids it already had.
                if (TextUtils.isEmpty(valueString)) {
                    return;
                }

                // adUnitSettings is not cleared, so entries for units no longer listed stay in
                // it.
                settingManager.unitIds.clear();

                // Parsing happens after the clear. Malformed JSON therefore leaves unitIds empty,
                // and a failure part way through leaves only the keys read so far.
                JSONArray jsonArray = new JSONArray(valueString);
                for (int i = 0; i < jsonArray.length(); i++) {

                    String adUnitKey = jsonArray.optString(i);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init ,key = " + adUnitKey);

                    // Empty entries are skipped so no blank unit id is tracked or looked up in
                    // preferences.
                    if (TextUtils.isEmpty(adUnitKey)) {
                        continue;
                    }

                    settingManager.unitIds.add(adUnitKey);

                    AdUnitSettingResponse settingResponse = AdUnitSettingManager.loadFromSp(adUnitKey);

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "AppSetting initAdUnitSetting init sp ,response = " + settingResponse);

                    settingManager.adUnitSettings.put(adUnitKey, settingResponse);

                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, ErrorFormatter.format("AppSetting initAdUnitSetting failed, e", e));
        }
    }
}
