/*
 * Stand-in for androidx.browser:browser (androidx.browser.customtabs), which is served from
 * Google's Maven repository, not Maven Central. Only the classes and members the SDK calls are
 * here: they build a Custom Tabs VIEW intent with the same extras and bind the browser's
 * Custom Tabs service by its action.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;

public final class CustomTabsSession {
    private final ComponentName componentName;
    private final CustomTabsCallback callback;

    CustomTabsSession(ComponentName componentName, CustomTabsCallback callback) {
        this.componentName = componentName;
        this.callback = callback;
    }
}
