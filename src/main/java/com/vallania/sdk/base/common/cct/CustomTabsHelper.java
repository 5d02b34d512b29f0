/*
 * Finds the browser package from two PackageManager queries on a web VIEW intent: the default
 * handler, and all handlers, which are then filtered to those that also resolve the Custom Tabs
 * connection service.
 */
package com.vallania.sdk.base.common.cct;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the browser package to open Custom Tabs with: the default browser when it supports Custom
 * Tabs, else the only or first supporting one; null when none does.
 */
public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        // The url only serves to find apps that handle web links; any http url would do.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // The default handler may be absent, and its package is used only if it also appears in
        // the supporting list below.
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = null;
        if (defaultViewHandlerInfo != null && defaultViewHandlerInfo.activityInfo != null) {
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent(CustomTabsClient.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A browser counts as supporting Custom Tabs when a service for the connection action
            // resolves inside its package.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty()) {
            return null;
        }
        if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            return defaultViewHandlerPackageName;
        }
        // No usable default, so the first supporting package in query order wins; with two
        // supporting browsers and neither the default, the first one listed is returned.
        return packagesSupportingCustomTabs.get(0);
    }
}
