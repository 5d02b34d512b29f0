package com.vallania.sdk.base.common.cct;

import androidx.browser.customtabs.CustomTabsClient;

/** Told when the Custom Tabs service connects or disconnects. */
public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
