/*
 * Binds a Custom Tabs service helper when an activity starts and unbinds it when it stops. The
 * helper is kept in a ComponentContext under the key "cct_helper" so that other code sharing that
 * context can read it. applyShowAdLifecycle picks start or stop from its flag. The start path
 * creates the helper once per context and calls its bind method by reflection; the stop path calls
 * unbind and then drops the key. Failures are swallowed, so the caller is never interrupted.
 */
package com.vallania.sdk.base.common.cct;

import android.app.Activity;

import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class CctLifecycleHooks {
    private static final String HELPER_CLASS_NAME = "com.vallania.sdk.base.common.cct.CustomTabActivityHelper";

    private CctLifecycleHooks() {
    }

    public static void applyShowAdLifecycle(Activity activity, ComponentContext ctx, boolean yes) {
        if (yes) {
            try {
                onActivityStarted(activity, ctx);
            } catch (Throwable ignore) {
            }
        } else {
            try {
                onActivityStopped(activity, ctx);
            } catch (Throwable ignore) {
            }
        }
    }

    public static void onActivityStarted(Activity activity, ComponentContext ctx) {
        try {
            if (!AndroidxBrowserAvailability.isAvailable()) {
                return;
            }
            if (ctx == null) {
                return;
            }
            // A helper already stored is reused, so repeated starts on one context share a single
            // instance.
            Object helper = ctx.get("cct_helper");
            if (helper == null) {
                Constructor<?> constructor = CustomTabActivityHelper.class.getDeclaredConstructor();
                helper = constructor.newInstance();
                ctx.put("cct_helper", helper);
            }
            // The helper is stored before this check, so a null activity still leaves a helper in
            // the context but binds nothing.
            if (activity == null) {
                return;
            }
            Method bind = helper.getClass().getMethod("bindCustomTabsService", Activity.class);
            bind.invoke(helper, activity);
        } catch (Throwable e) {
            // ignore
        }
    }

    public static void onActivityStopped(Activity activity, ComponentContext ctx) {
        if (ctx == null) return;
        try {
            Object helper = ctx.get("cct_helper");
            if (helper != null && activity != null) {
                Method unbind = helper.getClass().getMethod("unbindCustomTabsService", Activity.class);
                unbind.invoke(helper, activity);
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            // Runs in finally so the key is cleared even when unbind throws, and the next start
            // builds a fresh helper.
            ctx.remove("cct_helper");
        }
    }
}
