/*
 * Process-wide holder of an Android Context, created lazily with double-checked locking.
 * getContext prefers the context field, then appContext, and finally asks ApplicationUtil. It
 * caches whichever value it finds in the context field, so later calls return that value directly.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.util.ApplicationUtil;

public class AppContextHolder {
    public Context context;
    /** the same context, as written by initializeSdk and the ad facades */
    public Context appContext;
    public static volatile AppContextHolder instance;
    public static AppContextHolder getInstance() {
        if (instance == null) {
            synchronized (AppContextHolder.class) {
                if (instance == null) {
                    instance = new AppContextHolder();
                }
            }
        }
        return instance;
    }

    public final Context getContext() {
        // Copies appContext into context the first time, so both fields then refer to the same
        // object.
        if (this.context == null && this.appContext != null) {
            this.context = this.appContext;
        }
        if (this.context != null) {
            return this.context;
        } else {
            // If ApplicationUtil also yields null, null is cached and returned, and the next call
            // repeats this lookup.
            Context context = (Context) ApplicationUtil.getInstance().getApplicationContext();
            this.context = context;
            return context;
        }
    }

    public final Context getAppContext() {
        return getContext();
    }

    public static AppContextHolder get() {
        return getInstance();
    }
}
