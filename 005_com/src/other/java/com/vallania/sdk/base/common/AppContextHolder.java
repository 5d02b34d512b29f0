/*
 * Lazily creates one shared holder and caches the application Context it gets from ApplicationUtil
 * on first request.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.util.ApplicationUtil;

public final class AppContextHolder {

    public static volatile AppContextHolder instance;

    public Context appContext;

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

    public Context getAppContext() {
        // A null result is not cached, so the next call fetches it again.
        if(appContext != null) return appContext;
        appContext = ApplicationUtil.getInstance().getApplicationContext();
        return appContext;
    }
}
