/*
 * Caches a non-empty value in the cachedOaid field of a DeviceMetaData and persists it under the
 * appSetId preference.
 */
package com.vallania.sdk.base.common.metadata;

import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;

/**
 * 保存设备属性并持久化的工作类
 */
public class MetaPrefSaver {
    public final DeviceMetaData deviceInfo;

    public MetaPrefSaver(DeviceMetaData deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final void saveMetaValue(String key) {
        // Null or empty input is dropped, so the previously cached and stored value stays in
        // place.
        if (!TextUtils.isEmpty(key)) {
            deviceInfo.cachedOaid = key;
            PrefProperty<String> metaPref = PrefKeys.appSetId;
            PrefStore.setValue(metaPref, key);
        }
    }
}
