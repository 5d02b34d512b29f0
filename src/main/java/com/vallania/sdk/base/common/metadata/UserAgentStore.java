/*
 * Sets the user agent on the InitDataTask's DeviceMetaData and persists it to preferences.
 */
package com.vallania.sdk.base.common.metadata;

import android.text.TextUtils;

import com.vallania.sdk.base.common.prefs.PrefEditor;
import com.vallania.sdk.base.common.prefs.PrefKeys;

public final class UserAgentStore {

    public final InitDataTask store;

    public UserAgentStore(InitDataTask store) {
        this.store = store;
    }

    public final void setUserAgent(String userAgent) {
        // An empty value is ignored, so the memory and stored copies both keep the previous user
        // agent.
        if (!TextUtils.isEmpty(userAgent)) {
            this.store.deviceMetaData.userAgent = userAgent;
            PrefEditor.put(PrefKeys.USER_AGENT_SETTING, userAgent);
        }
    }
}
