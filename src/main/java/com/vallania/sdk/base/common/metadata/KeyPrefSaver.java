/*
 * Caches a non-empty key in the cachedAdvertisingId field of a DeviceMetaData and persists it
 * under the gaid preference.
 */
package com.vallania.sdk.base.common.metadata;

import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefProperty;
import com.vallania.sdk.base.common.prefs.PrefStore;

/**
 * 保存设备属性并持久化的工作类
 */
public class KeyPrefSaver {
    public final DeviceMetaData deviceInfo;

    public KeyPrefSaver(DeviceMetaData deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public final void saveKey(String key) {
        // A null or empty key leaves both the cached value and the stored preference unchanged.
        if (!TextUtils.isEmpty(key)) {
            deviceInfo.cachedAdvertisingId = key;
            PrefProperty<String> pref = PrefKeys.gaid;
            PrefStore.setValue(pref, key);
        }
    }
}
