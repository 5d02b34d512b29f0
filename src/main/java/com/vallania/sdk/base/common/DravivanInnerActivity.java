/*
 * Shows a URL passed in the launching intent inside a full-screen in-app web view, with a back,
 * forward, reload and close toolbar and a progress bar. onCreate sets up the window and insets,
 * takes the orientation from the intent, binds the view fields, wires the buttons, and then calls
 * readIntentParameters to install the web view client and load the destination. The public view
 * fields are shared by setupButtons, showWebView, updateNavButtons and updateProgress, so they
 * must be bound before any of those run. A back press, from either onBackPressed or the registered
 * back callback, first steps back through the web history and only then leaves the activity.
 * onDestroy unregisters the callback and tears the web view down.
 */
package com.vallania.sdk.base.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.ActivityStartHelper;
import com.vallania.sdk.base.common.util.BackCallbackRegistry;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.common.webview.FullScreenInnerWebView;
import com.vallania.sdk.flow.components.RootBottomInsetsApplier;

import java.util.List;

public class DravivanInnerActivity extends Activity {

    /**
     * Defaults to portrait. Only an intent value equal to ORIENTATION_LANDSCAPE switches the
     * screen to landscape.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    public FullScreenInnerWebView webView;

    public View errorView;
    public ImageView backButton;
    public ImageView forwardButton;
    public View refreshButton;
    public ImageView closeButton;
    public View bottomBar;

    public ProgressBar progressBar;


    /**
     * Opaque token returned by BackCallbackRegistry.register. It is handed back to unregister in
     * onDestroy and then cleared, and it stays null if registration was never reached.
     */
    public Object backCallback;

    public static boolean loadWebUrl(WebView webView, String url) {
        
        // null checking
        if (webView == null) {
            return false;
        }
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                webView.loadUrl(url);
                return true;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "DravivanInnerTAG>>  Blocked invalid URL protocol: " + url);
            return false;
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> loadWebviewUrl Exception: " + th);
        }
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If anything in this block throws, onCreate returns early with no view fields bound,
        // which is why the lifecycle methods null-check webView.
        try {// 1. 基础窗口设置
            // Passing zero for both animations suppresses the enter transition.
            overridePendingTransition(0,0);
            // The result is set to OK up front, so the caller gets OK however the activity is
            // closed.
            setResult(Activity.RESULT_OK);
            // Android requires requestWindowFeature to run before setContentView, so this order
            // must be kept.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_zm_inner);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> onCreate Failed: " + e);
            return;
        }


        // 1. 注册 Insets 处理
        try {
            // A failure while applying insets is only logged and does not stop the UI setup below.
            HeaderViewHelper.applyInsets(findViewById(R.id.wb_header_view));
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                contentView.setBackgroundColor(Color.WHITE);
            }
            RootBottomInsetsApplier.install(contentView, null, false);
        } catch (Throwable e0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> applyWindowInsets Failed: " + e0);
        }
        try {
            // 2. 业务 UI 初始化
            Intent intent = getIntent();
            if (intent != null) {
                // Keeps the current portrait default when the extra is absent.
                orientation = intent.getIntExtra("ad_orientation_key", orientation);
            }
            // Set sdk adOrientation
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >>  onCreate adOrientation: " + orientation);
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            webView = findViewById(R.id.zm_wb);
            errorView = findViewById(R.id.lea_404);
            backButton = findViewById(R.id.wb_btn_back);
            bottomBar = findViewById(R.id.wb_layout_function);
            forwardButton = findViewById(R.id.wb_btn_forward);
            refreshButton = findViewById(R.id.refresh_button);
            closeButton = findViewById(R.id.wb_ad_close);
            progressBar = findViewById(R.id.webview_progress);
            // Progress reports from the page drive the progress bar through updateProgress.
            webView.setOnProgressChangedListener((view, newProgress) -> updateProgress(newProgress));
            // setupButtons dereferences the buttons without null checks, so a missing view throws
            // here. The catch below then also skips readIntentParameters and the back-callback
            // registration.
            setupButtons();
            readIntentParameters();
            // Registered last, so a back callback exists only when the whole setup succeeded.
            backCallback = BackCallbackRegistry.register(this, this::onBackInvoked);
        } catch (Throwable e1) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> onCreate Failed: " + e1);
        }
    }

    /**
     * Same logic as onBackInvoked. The error view is hidden before going back, so the previous
     * page is visible again.
     */
    @Override
    public final void onBackPressed() {
        // 拦截物理返回事件，逻辑回归
        if (webView != null && webView.canGoBack()) {
            showWebView(false);
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ActivityStartHelper.onStart(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            if (webView != null) webView.onResume();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> onResume Failed: " + e);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            if (webView != null) webView.onPause();
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> onPause Failed: " + e);
        }
    }

    /**
     * The progress listener is detached first, so no callback reaches updateProgress after
     * teardown. Loading about:blank and then destroying the view stops page work, and clearing the
     * field makes later null checks skip the dead view.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        BackCallbackRegistry.unregister(this, backCallback);
        backCallback = null;
        if (webView != null) {
            webView.setOnProgressChangedListener(null);
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }


    /**
     * Every value keeps its default when the intent is missing or reading it fails. A null or
     * empty destination loads nothing, but the web view client is still installed.
     */
    public final void readIntentParameters() {
        boolean isSupportedAction = false;
        String supportedActions = "";
        String destinationUrl = "";

        try {
            Intent intent = getIntent();
            if (intent != null) {
                isSupportedAction = intent.getBooleanExtra("is_support_action_key", false);
                supportedActions = intent.getStringExtra("supported_action_key");
                destinationUrl = intent.getStringExtra("destination_key");
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> readParameterFromIntent, read params from intent Failed: " + th);
        }

        try {
            ClickWebViewClient clickWebViewClient = new ClickWebViewClient(DravivanInnerActivity.this);
            clickWebViewClient.urlActionSupported = isSupportedAction;
            // When parsing yields no actions, the full browser list is used instead.
            List<UrlAction> urlActions = UrlAction.parseActions(supportedActions);
            if (urlActions.isEmpty()) {
                urlActions = UrlAction.SUPPORTED_URL_ACTIONS_IN_BROWSER;
            }
            // The interceptors are cleared first and then filled only with actions that are in
            // SUPPORTED_URL_ACTIONS_IN_BROWSER. The client therefore never intercepts an action
            // outside that list, even if the intent names one.
            clickWebViewClient.urlInterceptors.clear();
            for (UrlAction urlAction : urlActions) {
                if (UrlAction.SUPPORTED_URL_ACTIONS_IN_BROWSER.contains(urlAction)) {
                    clickWebViewClient.urlInterceptors.add(urlAction);
                }
            }
            webView.setWebViewClient(clickWebViewClient);
            
            // Load destination URL
            if (!TextUtils.isEmpty(destinationUrl)) {
                // Shows the bar at 0 before loading. If loadWebUrl refuses the URL, no progress
                // events will ever arrive, so the bar is hidden instead.
                updateProgress(0);
                if (!loadWebUrl(webView, destinationUrl)) {
                    // 加载失败时隐藏进度条
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable th1) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> readParameterFromIntent Exception: " + th1);
        }
    }

    /**
     * The button fields must already be bound, because they are used without null checks. The
     * method ends by disabling navigation that has no history yet and by showing the web view
     * rather than the error view.
     */
    public final void setupButtons() {
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(new WebViewBackClickListener(this));

        forwardButton.setBackgroundColor(Color.TRANSPARENT);
        forwardButton.setOnClickListener(new WebViewForwardClickListener(this));
        refreshButton.setOnClickListener(new WebViewReloadClickListener(this));

        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new CloseActivityClickListener(this));
        //toolbar display strategy: 1 show, otherwise hide
        if (SettingsHolder.INSTANCE.response.getGlobalConfig().getClickApiConfig().showInAppBrowserFunctions == 1) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        updateNavButtons();
        showWebView(false);
    }

    /**
     * The activity finishes even when going back throws, so a back gesture can never leave the
     * user stuck on the page.
     */
    public final void onBackInvoked() {
        try {
            if (webView != null && webView.canGoBack()) {
                showWebView(false);
                webView.goBack();
            } else {
                // 继续返回操作
                finish();
            }
        } catch (Throwable th) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "DravivanInnerTAG    >> onBackInvoked Failed: " + th);
            finish();
        }
    }

    /**
     * Does nothing until the web view and both navigation buttons exist. Each button is enabled
     * exactly when the web history allows that direction.
     */
    public final void updateNavButtons() {
        if (webView == null || backButton == null || forwardButton == null) {
            return;
        }
        if (webView.canGoBack() == true) {
            backButton.setEnabled(true);
        } else {
            backButton.setEnabled(false);
        }


        if (webView.canGoForward() == true) {
            forwardButton.setEnabled(true);
        } else {
            forwardButton.setEnabled(false);
        }
    }

    /**
     * Passing true swaps the web view for the error view and also hides the progress bar. Passing
     * false restores the web view and leaves the progress bar as it is.
     */
    public final void showWebView(boolean showError) {

        if (errorView != null) {
            if (showError) {
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }

        if (webView != null) {
            if (showError) {
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }
        }

        if (showError && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Negative values are ignored, and values of 100 or more are clamped to 100 and hide the bar.
     * For example, 42 shows the bar at 42, while 150 sets it to 100 and hides it.
     */
    public final void updateProgress(int progress) {
        if (progressBar == null || progress < 0) {
            return;
        }
        if (progress >= 100) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }
}
