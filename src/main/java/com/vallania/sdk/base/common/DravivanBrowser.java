/*
 * In-app browser activity that shows one URL in a WebView with back, forward, refresh and close
 * buttons. onCreate reads the launch Intent for orientation, URL and allowed URL actions, sets up
 * the window, and then setupWebView and setupButtons wire the views. pauseWebView, run from
 * onPause, stops cookie sync and removes the WebChromeClient, while onResume restarts sync and
 * installs a fresh BrowserChromeClient, so the two must stay paired. onDestroy tears the WebView
 * down and drops the reference.
 */
package com.vallania.sdk.base.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ActivityUtils;

import java.util.List;

public class DravivanBrowser extends Activity {
    public WebView webView;
    public boolean progressEnabled;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView refreshButton;
    public ImageView closeButton;

    public int adOrientation = Configuration.ORIENTATION_PORTRAIT;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here is logged and the remaining setup steps are skipped, leaving the
        // fields set so far as they are.
        try {
            //禁止窗体启动动画
            overridePendingTransition(0, 0);
            // Set up front, so the caller gets RESULT_OK however the browser is closed.
            setResult(Activity.RESULT_OK);
            //隐藏标题
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            //隐藏状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window features must be requested before setContentView below, which is why the
            // layout is set after them; the progress bar is shown only if this request was
            // granted.
            progressEnabled = getWindow().requestFeature(Window.FEATURE_PROGRESS);
            if (progressEnabled) {
                getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            }

            setContentView(R.layout.activity_zm_browser);

            Intent intent = getIntent();
            if (intent != null) {
                // Falls back to portrait when the extra is missing.
                adOrientation = intent.getIntExtra("ad_orientation", adOrientation);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [DravivanBrowser] onCreate adOrientation: " + adOrientation);

            // Only an explicit landscape value locks landscape; any other value, such as
            // ORIENTATION_UNDEFINED (0), locks portrait.
            if (adOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // 初始化 WebView 和按钮
            webView = findViewById(R.id.zm_wb);
            backButton = findViewById(R.id.btn_back);
            forwardButton = findViewById(R.id.btn_forward);
            refreshButton = findViewById(R.id.btn_refresh);
            closeButton = findViewById(R.id.ad_close);


            // Both need the views found just above; an id missing from the layout makes them
            // throw, and the surrounding catch logs it.
            setupWebView();
            setupButtons();

            // 初始化 CookieSyncManager
            CookieSyncManager.createInstance(this);
            // Sync started here is later toggled by pauseWebView and onResume.
            CookieSyncManager.getInstance().startSync();

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanBrowser] onCreate Failed: ", e));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ActivityUtils.setupActivity(this);
    }

    @Override
    public final void onPause() {
        super.onPause();

        try {
            pauseWebView();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanBrowser] onPause Failed: ", e));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reinstalls the chrome client that pauseWebView removed. The inner try lets a cookie-sync
        // failure be logged without skipping the WebView resume.
        try {
            // 1. 恢复 Cookie 同步
            try {
                CookieSyncManager.getInstance().startSync();
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        MessageFormatter.format("    >> [DravivanBrowser] handleOnResume Failed: ", e));
            }

            // 2. 设置 WebChromeClient
            webView.setWebChromeClient(new BrowserChromeClient(this));

            // 3. 恢复 WebView 的运行
            webView.onResume();

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanBrowser] onResume Failed: ", e));
        }
    }

    @Override
    public final void finish() {
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Teardown order: stop and blank the page, clear history, detach the children and the view
        // itself from its parent, drop the client, then destroy. Any exception is ignored silently
        // and the later steps are skipped.
        if (webView != null) {
            // 停止加载
            try {
                webView.stopLoading();
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();
                ((ViewGroup) webView).removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            } catch (Exception e) {
            }
        }
    }

    public final void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);

        // 设置自定义 WebViewClient
        BrowserWebViewClient webViewClient = new BrowserWebViewClient(this);

        webView.setWebViewClient(webViewClient);

        Intent intent = getIntent();
        if (intent != null) {
            // URL override stays off unless the extra turns it on.
            boolean supportActions = intent.getBooleanExtra("support_web_view_action", false);
            List<UrlAction> webViewActions = UrlAction.parseActions(intent.getStringExtra("web_view_actions"));
            // If parsing yields no actions, the full browser-supported list is used. Otherwise
            // only actions also in that list are kept, so the Intent can narrow the set but never
            // widen it.
            if (webViewActions.isEmpty()) webViewActions = UrlAction.SUPPORTED_URL_ACTIONS_IN_BROWSER;

            webViewClient.urlOverrideEnabled = supportActions;
            // Cleared first so the client holds only the filtered list, whatever it started with.
            webViewClient.actions.clear();
            for (UrlAction action : webViewActions) {
                if (UrlAction.SUPPORTED_URL_ACTIONS_IN_BROWSER.contains(action)) {
                    webViewClient.actions.add(action);
                }
            }
        }
        // 加载 URL
        String url = getIntent().getStringExtra("src_url");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public final void setupButtons() {
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(v -> {
            // Back walks WebView history first and closes the browser only when there is nothing
            // to go back to; the isFinishing check avoids finishing twice.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (!isFinishing()) {
                    finish();
                }
            }
        });

        forwardButton.setBackgroundColor(Color.TRANSPARENT);
        forwardButton.setOnClickListener(v -> {
            // Does nothing when there is no forward history.
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });

        refreshButton.setBackgroundColor(Color.TRANSPARENT);
        refreshButton.setOnClickListener(v -> {
            webView.reload();
        });

        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(v -> {
            finish();
        });
    }


    public final void pauseWebView() {

        // 1. 停止 Cookie 同步
        try {
            // A failure here is logged but does not stop the WebView from being paused.
            CookieSyncManager.getInstance().stopSync();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    MessageFormatter.format("    >> [DravivanBrowser] handleOnPause Failed: ", e));
        }
        // 2. 清空 WebChromeClient
        webView.setWebChromeClient(null);

        // 3. 如果 Activity 正在关闭，停止加载并清理 WebView
        if (isFinishing()) {
            // Loading is stopped and the page emptied only when the activity is closing, so a
            // normal pause keeps the current page for onResume.
            webView.stopLoading();
            webView.loadUrl("");
        }

        // 4. 暂停 WebView 的运行
        webView.onPause();
    }
}
