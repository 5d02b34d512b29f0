/*
 * Invocation handler behind a reflective OnSuccessListener proxy: when onSuccess fires, it reads
 * the ID from the result object by calling getId reflectively and hands it to the listener through
 * setStoredKey.
 */
package com.vallania.sdk.base.common.metadata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class OnSuccessProxyHandler implements InvocationHandler {
    public final UserAgentListener callback;

    public OnSuccessProxyHandler(final UserAgentListener callback) {
        this.callback = callback;
    }

    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args) {
        try {
            if (method.getName().equals("onSuccess")) {
                final Object appSetIdInfo = args[0];
                final Method getScope = appSetIdInfo.getClass().getMethod("getScope");
                final Object scope = getScope.invoke(appSetIdInfo);
                if (scope instanceof Integer) {
                    final int scopeInt = (Integer) scope;
                }

                final Method getId = appSetIdInfo.getClass().getMethod("getId");
                final String id = (String) getId.invoke(appSetIdInfo);
                // The ID is passed on as returned, so a null from getId reaches the listener as
                // null.
                this.callback.setStoredKey(id);
            }
        } catch (Throwable e) {
            // Any failure, such as a null result or a missing method, reports an empty key
            // instead.
            this.callback.setStoredKey("");
        }
        // Calls other than onSuccess are ignored and also return null.
        return null;
    }
}
