/*
 * Holds one process-wide ContextProvider, created lazily with double-checked locking on a volatile
 * field. It caches the Context taken from ApplicationUtil on the first getContext call; if that
 * call yields null, later calls ask again.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.util.ApplicationUtil;

public final class ContextProvider {

    public static volatile ContextProvider instance;

    public Context context;

    public static ContextProvider getInstance() {
        if (instance == null) {
            synchronized (ContextProvider.class) {
                if (instance == null) {
                    instance = new ContextProvider();
                }
            }
        }
        return instance;
    }

    public final Context getContext() {
        if (context != null) {
            return context;
        }
        context = ApplicationUtil.getInstance().getApplicationContext();
        return context;
    }

}
