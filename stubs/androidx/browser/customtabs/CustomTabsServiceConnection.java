/*
 * Stand-in for androidx.browser:browser (androidx.browser.customtabs), which is served from
 * Google's Maven repository, not Maven Central. Only the classes and members the SDK calls are
 * here: they build a Custom Tabs VIEW intent with the same extras and bind the browser's
 * Custom Tabs service by its action.
 */
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name, new CustomTabsClient(name));
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
