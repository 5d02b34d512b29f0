/*
 * A callback that RootCheckTask passes to AdvertisingIdUtils.fetchAppSetId. setStoredKey stores a
 * non-empty id on the task's DeviceProfile as storedKey and persists it under
 * PreferenceKeys.appSetId, while null or empty input is ignored and any earlier value kept.
 */
package com.vallania.sdk.base.common.metadata;

import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PreferenceKeys;
import com.vallania.sdk.base.common.prefs.PreferenceStore;

public final class UserAgentListener {
    public final RootCheckTask rootCheckTask;

    public UserAgentListener(RootCheckTask rootCheckTask) {
        this.rootCheckTask = rootCheckTask;
    }

    public final void setStoredKey(String appSetId) {
        if(!TextUtils.isEmpty(appSetId)) {
            rootCheckTask.deviceMetaData.storedKey = appSetId;
            PreferenceStore.setValue(PreferenceKeys.appSetId, appSetId);
        }
    }
}
