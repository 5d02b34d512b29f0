/*
 * Runnable that reads a user agent from WebSettings first and through reflection second, then
 * always hands the result, possibly empty, to a UaLoadCallback that decides what to keep.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.text.TextUtils;

/**
 * 后台线程获取 UA 的工作类
 */
public final class UaBackgroundLoader implements Runnable {
    public final Context context;
    public final UaLoadCallback callback;

    public UaBackgroundLoader(Context context, UaLoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String ua = UserAgentUtils.getUserAgentFromWebSettings(context);
        if (TextUtils.isEmpty(ua)) {
            ua = UserAgentUtils.getUserAgentViaReflection(context);
        }
        // An empty result is passed on too, so the callback can choose the main-thread fallback.
        callback.onResult(ua);
    }
}
