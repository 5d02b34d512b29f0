/*
 * Finds the running Application object by reflection on hidden Android framework classes and
 * shares it through one lazily created instance. getApplicationContext asks currentApplication
 * first and calls getInitialApplication only when that gives null. Each helper catches any
 * Throwable, logs it at develop level and returns null, so callers never see an exception and must
 * handle a null result.
 */
package com.vallania.sdk.base.common.util;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.Keep;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.lang.reflect.Method;

@Keep
public class ApplicationUtil {
    /**
     * Package-private, so code outside this package reaches the object only through getInstance.
     */
    ApplicationUtil(){

    }

    public static ApplicationUtil getInstance() {
        return ApplicationUtilHolder.INSTANCE;
    }

    /**
     * Tries ActivityThread first, then AppGlobals, and returns null when both reflective lookups
     * fail.
     */
    public Application getApplicationContext() {
        Application context = currentApplication();
        // Null here covers both a failed lookup and an invoke that returned null, so either case
        // falls through to the second lookup.
        if (null == context) {
            context = getInitialApplication();
        }
        return context;
    }

    @SuppressLint("PrivateApi")
    private Application currentApplication() {
        try {
            Class activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            // currentApplication is static, so the receiver is null.
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:currentApplication:", throwable.toString());
            return null;
        }
    }

    @SuppressLint("PrivateApi")
    private Application getInitialApplication() {
        Application result = null;
        try {
            Class activityThread = Class.forName("android.app.AppGlobals");
            result = (Application) activityThread.getMethod("getInitialApplication").invoke(activityThread, new Object[0]);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, "RuntimeUtil:getInitialApplication:", e);
        }
        return result;
    }

    /** Holds the one instance, created on first use. */
    static final class ApplicationUtilHolder {
        static final ApplicationUtil INSTANCE = new ApplicationUtil();
    }
}
