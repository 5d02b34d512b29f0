/*
 * Runnable, run on the main looper by UaLoadCallback, that tries four user agent sources in order:
 * WebSettings, reflection, a WebView, then a built fallback. It stops at the first non-empty
 * result and passes it to UaResultCallback.
 */
package com.vallania.sdk.base.common.metadata;

import android.content.Context;
import android.text.TextUtils;

/**
 * 主线程获取 UA 的工作类
 */
public final class UaMainLoader implements Runnable {
    public final Context context;
    public final UaResultCallback callback;

    public UaMainLoader(Context context, UaResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String ua = UserAgentUtils.getUserAgentFromWebSettings(context);
        if (TextUtils.isEmpty(ua)) {
            ua = UserAgentUtils.getUserAgentViaReflection(context);
        }
        if (TextUtils.isEmpty(ua)) {
            ua = UserAgentUtils.getUserAgentFromWebView(context);
        }
        if (TextUtils.isEmpty(ua)) {
            // As the last resort, the result is empty only if buildFallbackUserAgent itself
            // returns empty.
            ua = UserAgentUtils.buildFallbackUserAgent();
        }
        callback.onResult(ua);
    }
}
