/*
 * Stand-in for androidx.browser:browser (androidx.browser.customtabs), which is served from
 * Google's Maven repository, not Maven Central. Only the classes and members the SDK calls are
 * here: they build a Custom Tabs VIEW intent with the same extras and bind the browser's
 * Custom Tabs service by its action.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class CustomTabsClient {
    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private final ComponentName serviceComponentName;

    CustomTabsClient(ComponentName componentName) {
        this.serviceComponentName = componentName;
    }

    public static boolean bindCustomTabsService(Context context, String packageName,
                                                CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public boolean warmup(long flags) {
        return true;
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession(serviceComponentName, callback);
    }
}
