/*
 * Keeps one Custom Tabs client and a lazily made session for an activity. bindCustomTabsService
 * starts a binding, onServiceConnected stores the client and warms up the browser, and getSession
 * creates the session on the first call after that. Unbinding or a disconnect clears client and
 * session together, so getSession returns null until a new connection arrives.
 */
package com.vallania.sdk.base.common.cct;

import android.app.Activity;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Binds the browser's Custom Tabs service while the ad activity is started, so a tab opened from
 * the ad can use a warmed-up session.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private CustomTabsSession customTabsSession;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;

    public CustomTabActivityHelper() {
    }

    public void bindCustomTabsService(Activity activity) {
        // Only a connected client stops a new binding; a binding that is still pending is not
        // checked here.
        if (client != null) {
            return;
        }
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        // No installed browser supports Custom Tabs, so nothing is bound and getSession keeps
        // returning null.
        if (packageName == null) {
            return;
        }
        // The connection is given this helper, whose connect and disconnect methods keep client in
        // step with the binding.
        connection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (connection == null) {
            return;
        }
        activity.unbindService(connection);
        client = null;
        customTabsSession = null;
        connection = null;
    }

    /** Null until the service is connected. */
    public CustomTabsSession getSession() {
        // Clearing the cached session when there is no client stops a session from outliving its
        // connection.
        if (client == null) {
            customTabsSession = null;
        } else if (customTabsSession == null) {
            customTabsSession = client.newSession(null);
        }
        return customTabsSession;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        this.client = client;
        this.client.warmup(0L);
    }

    @Override
    public void onServiceDisconnected() {
        client = null;
        customTabsSession = null;
    }
}
