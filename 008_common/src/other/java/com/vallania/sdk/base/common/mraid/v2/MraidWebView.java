/*
 * A WebView subclass that hosts MRAID ad markup. It decodes base64 content and fills the
 * {MRAID_JS} placeholder, runs script only on the main thread, and tears itself down in two
 * stages. Events reach the manager's event bus only after setHandler supplies a WebViewHolder,
 * which is cast to WebViewBridge. The destroyed flag set by freeze turns later evaluateScript
 * calls into no-ops, including calls already queued for the main thread.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.ErrorMessages;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidJsProvider;
import com.vallania.sdk.base.common.mraid.v2.event.WebViewShownEvent;
import com.vallania.sdk.base.common.webview.BaseWebView;
import com.vallania.sdk.base.common.webview.BaseWebViewClient;

public final class MraidWebView extends BaseWebView {
    /**
     * Null until setHandler is called. Every callback here and in MraidWebViewClient checks for
     * null before posting events.
     */
    public WebViewHolder handler = null;
    public final boolean isInline;
    public BridgeRequest jsBridge;
    /**
     * Set only by freeze. Checked by evaluateScript and freeze so that work after teardown is
     * skipped.
     */
    public boolean destroyed;
    public static int logId;
    public final MraidWebViewClient webViewClient;

    public MraidWebView(Context context, boolean isInline2) {
        super(context);
        this.isInline = isInline2;
        // Kept in a field so getWebViewClient can return the typed client. After freeze calls
        // setWebViewClient(null) the field still refers to it.
        this.webViewClient = new MraidWebViewClient(this);
        setWebViewClient(this.webViewClient);
        setScrollBarStyle(0);
        removeJavascriptInterface("searchBoxJavaBridge_");
        setOnClickListener(new CloseClickListener(this));
    }

    @Override
    public BaseWebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    public void setHandler(WebViewHolder handler2) {
        this.handler = handler2;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        WebViewHolder handler = this.handler;
        if (handler != null) {
            BridgeRequest bridgeRequest = this.jsBridge;
            // isShown is true only when this view and all its ancestors are visible, so attaching
            // under a hidden parent posts no WebViewShownEvent.
            boolean shown = isShown();
            WebViewBridge bridge = (WebViewBridge) handler;
            if (shown) {
                bridge.manager.eventBus.post(new WebViewShownEvent(bridgeRequest));
            }
        }
    }

    /**
     * Decodes the base64 markup with the platform default charset, then replaces every {MRAID_JS}
     * occurrence. Example: decoded "<html>{MRAID_JS}</html>" with isInject false gives
     * "<html></html>". With isInject true and an empty script it throws, and renderContent catches
     * that and returns it as its result.
     */
    public final String decodeAndInjectMraid(String base64Content, boolean isInject) {
        String decodeContent = new String(Base64.decode(base64Content, Base64.DEFAULT));
        Context context = getContext();
        // Falls back to the application context when the view has none, so the script can still be
        // loaded.
        if (context == null) {
            context = AppContextHolder.getInstance().getContext();
        }
        String finalContent;
        if (isInject) {
            String mraidJs = MraidJsProvider.getMraidJs(context);
            if (!TextUtils.isEmpty(mraidJs)) {
                finalContent = decodeContent.replace("{MRAID_JS}", "<script>" + mraidJs + "</script>");
            } else {
                throw new RuntimeException("mraidJs is null");
            }
        } else {
            finalContent = decodeContent.replace("{MRAID_JS}", "");
        }
        return finalContent;
    }

    public final void evaluateScript(final String script) {
        if (this.destroyed) {
            return;
        }
        // Runs at once on the main thread. Otherwise it posts to the main executor and checks
        // destroyed again, because freeze may run between posting and running.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            ExecutorHub.mainExecutor.execute(() -> {
                if (!MraidWebView.this.destroyed) {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * Detaches the view from its parent, stops loading, drops both clients and the JS interface
     * that loadPage adds, and clears history. A failure in those steps is only logged; the delayed
     * destroy is still scheduled and the flag still set. A second call returns at once.
     */
    public final void freeze() {
        if (this.destroyed) {
            return;
        }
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
        } catch (Throwable e7) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessages.format("MraidWebView webViewFreeze error=", e7));
        }
        // the actual destroy happens a second later
        ExecutorHub.mainExecutor.handler.postDelayed(new DelayedDestroyRunnable(this), 1000);
        // Set even when the teardown above threw, so evaluateScript stops running script either
        // way.
        this.destroyed = true;
    }

    /**
     * Each call has its own try, so a failing destroy does not skip freeMemory. Both failures are
     * swallowed.
     */
    public final void destroyWebView() {
        try {
            destroy();
        } catch (Throwable e4) {
        }
        try {
            freeMemory();
        } catch (Throwable e5) {
        }
    }
}
