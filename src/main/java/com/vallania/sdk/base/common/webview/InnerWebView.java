/*
 * A WebView that sets itself up right after the platform constructor, for every constructor. It
 * installs a render-gone client and an InnerWebChromeClient, enables JavaScript, blocks file and
 * content access, and lets the shared settings response decide mixed content. The listener passed
 * to setOnProgressChangedListener is held in a field. destroy runs only once: the volatile flag
 * stops later calls, the listener is dropped, releaseWebView blanks and detaches the view, and the
 * platform destroy follows.
 */
package com.vallania.sdk.base.common.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.MetadataHolder;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.setting.SettingsHolder;

public class InnerWebView extends WebView {

    public static int instanceCount;
    public InnerProgressListener progressListener;
    public volatile boolean destroyed;

    public InnerWebView(@NonNull Context context) {
        super(context);
    }

    public InnerWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InnerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    {
        // Runs once super(...) has returned and before any constructor body, so the settings below
        // apply whichever constructor is called.
        configureWebView();
    }

    public void setOnProgressChangedListener(@Nullable final InnerProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public final void destroy() {
        try {
            // Second and later calls return here, skipping both the release and super.destroy().
            if (destroyed) {
                return;
            }
            destroyed = true;
            // The listener reference is dropped so the destroyed view no longer holds it.
            progressListener = null;
            releaseWebView(this);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format(">> [InnerWebView] destroy, e = ", e));
        }
        // Reached after the release even when it threw, because the catch only logs.
        super.destroy();
    }

    public final void configureWebView() {
        setWebViewClient(new RenderGoneWebViewClient());
        final WebSettings settings = this.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        final AppSettingManager instance = SettingsHolder.manager;
        // The remote allowMixedContent flag chooses between always and never allowing insecure
        // content on secure pages.
        if (instance.response.allowMixedContent) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        settings.setSaveFormData(false);
        settings.setNeedInitialFocus(true);
        settings.setSupportMultipleWindows(false);
        setInitialScale(0);

        // The cache is preferred even when stale, and the network is used only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(false);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // setSafeBrowsingEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        setWebChromeClient(new InnerWebChromeClient(this));
        // The user-agent update runs only when enableWebviewUaUpdate equals 1; any other value
        // leaves the default agent.
        if (instance.response.enableWebviewUaUpdate == 1) {
            MetadataHolder.instance.helper.apply(this);
        }
    }

    public final void releaseWebView(InnerWebView webview) {
        try {
            webview.stopLoading();
            // The blank page replaces the loaded content while the clients are still attached.
            webview.loadUrl("about:blank");
            webview.setWebViewClient(null);
            webview.setWebChromeClient(null);
            webview.clearHistory();
            final ViewParent parent = webview.getParent();
            // A view without a ViewGroup parent is not attached and needs no removal.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this);
            }
            webview.removeAllViews();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format(">> [InnerWebView] webViewDestroy, e = ", e));
        }
    }
}
