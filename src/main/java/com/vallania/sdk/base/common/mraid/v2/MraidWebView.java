/*
 * Hosts MRAID ad markup in a WebView and lets callers run script in it and tear it down.
 * injectMraidJs turns Base64 markup into HTML with the MRAID script placeholder filled or blanked.
 * evaluateScript runs JavaScript, handing off-thread calls to ExecutorHub.main. freeze detaches
 * and disables the view and sets destroyed, after which evaluateScript does nothing. A handler
 * that is set must be a MraidManagerHandler, because attaching to a window casts it to reach the
 * manager's event sink.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidJsProvider;
import com.vallania.sdk.base.common.mraid.v2.event.WebViewShownEvent;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.BaseAdWebViewClient;

/**
 * For loading MRAID content, or HTML content in that's associated with a MRAID Ad Unit.
 * This view provides a JavaScript bridge for communicating with MRAID content.
 */
public final class MraidWebView extends AdWebView {
    public static int instanceCount;

    public boolean destroyed;
    public final MraidWebViewClient webViewClient;
    /**
     * Volatile so the base URL written by loadPage is visible to shouldInterceptRequest, which the
     * platform calls off the UI thread.
     */
    public volatile String interceptBaseUrl;

    public MraidBridge jsBridge;
    public MraidEventHandler handler = null;
    public final boolean inlineMraidJs;

    /**
     * inlineMraidJs is read by the client's request interception to choose between serving the
     * real mraid.js and an empty script. The client is kept in a field so getWebViewClient returns
     * this same instance.
     */
    public MraidWebView(Context context, boolean inlineMraidJs) {
        super(context);
        this.inlineMraidJs = inlineMraidJs;
        webViewClient = new MraidWebViewClient(this);
        setWebViewClient(webViewClient);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Removes any interface registered under this name, so page script cannot reach it.
        removeJavascriptInterface("searchBoxJavaBridge_");
        setOnClickListener(new CloseClickListener(this));
    }

    @NonNull
    @Override
    public BaseAdWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setHandler(MraidEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler != null) {
            boolean shown = isShown();
            // Fires only when the view is attached and visible up its hierarchy. jsBridge can
            // still be null here if loadPage has not assigned it yet.
            if (shown) {
                ((MraidManagerHandler) handler).manager.eventSink.dispatchCommand(new WebViewShownEvent(jsBridge));
            }
        }
    }

    public void setInterceptBaseUrl(String interceptBaseUrl) {
        this.interceptBaseUrl = interceptBaseUrl;
    }

    public final String injectMraidJs(String markup, boolean inline) {
        // Example: decoded HTML "<head>{MRAID_JS}</head>" becomes
        // "<head><script>…</script></head>" when inline is true and "<head></head>" when it is
        // false. Every occurrence of the placeholder is replaced. On the inline path an empty
        // script throws, and mergeContent returns that exception as its result.
        final String html = new String(Base64.decode(markup, Base64.DEFAULT));
        Context context = getContext();
        if (context == null) {
            context = AppContextHolder.getInstance().getContext();
        }
        if (inline) {
            String mraidJs = MraidJsProvider.getMraidJs(context);
            if (!TextUtils.isEmpty(mraidJs)) {
                return html.replace("{MRAID_JS}", "<script>" + mraidJs + "</script>");
            }
            throw new RuntimeException("mraidJs is null");
        } else {
            return html.replace("{MRAID_JS}", "");
        }
    }

    public final void evaluateScript(final String s) {
        if (destroyed) return;
        // WebView script calls belong on the main thread, so callers on other threads post to
        // ExecutorHub.main. destroyed is checked again inside the task because freeze may run
        // before the task does.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(s, null);
        } else {
            ExecutorHub.main.execute(() -> {
                if (destroyed) return;
                evaluateJavascript(s, null);
            });
        }
    }

    /**
     * A second call returns at once. The interface name removed here is the one loadPage
     * registers. Any teardown failure is only logged; the DestroyWebViewTask is still posted one
     * second later and destroyed is set in every case.
     */
    public final void freeze() {
        if (destroyed) return;
        try {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            stopLoading();
            removeAllViews();
            setWebViewClient(null);
            setWebChromeClient(null);
            removeJavascriptInterface("MASTMRAIDWebView");
            clearHistory();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("MraidWebView webViewFreeze error=", e));
        }
        ExecutorHub.main.handler.postDelayed(new DestroyWebViewTask(this), 1000);
        destroyed = true;
    }

    public final void destroyWebView() {
        // destroy and freeMemory sit in separate try blocks, so an exception from the first does
        // not skip the second. Both exceptions are swallowed.
        try {
            destroy();
        } catch (Throwable ignore) {

        }
        try {
            freeMemory();
        } catch (Throwable ignore) {

        }
    }

    public final void injectJavaScript(String script) {
        evaluateScript(script);
    }
}
