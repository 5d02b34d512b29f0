/*
 * Checks once whether the androidx Custom Tabs client class can be loaded and caches the answer,
 * so later calls skip the lookup and the log line.
 */
package com.vallania.sdk.base.common.cct;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class AndroidxBrowserAvailability {
    private static final String CUSTOM_TABS_CLIENT_CLASS = "androidx.browser.customtabs.CustomTabsClient";
    /**
     * Null until the first check; volatile so unlocked readers see the value set under the lock.
     */
    private static volatile Boolean available;

    private AndroidxBrowserAvailability() {
    }

    public static boolean isAvailable() {
        Boolean bool = available;
        if (bool != null) {
            return bool.booleanValue();
        }
        synchronized (AndroidxBrowserAvailability.class) {
            // Re-checked under the lock so only one thread loads and logs.
            if (available == null) {
                available = loadCustomTabsClientClass();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> AndroidxBrowserAvailability =" + available);
            }
            return available.booleanValue();
        }
    }

    private static boolean loadCustomTabsClientClass() {
        try {
            ClassLoader classLoader = AndroidxBrowserAvailability.class.getClassLoader();
            if (classLoader == null) {
                classLoader = ClassLoader.getSystemClassLoader();
            }
            // Passing false locates the class without running its static initializers; any
            // Throwable yields false.
            Class.forName(CUSTOM_TABS_CLIENT_CLASS, false, classLoader);
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }
}
