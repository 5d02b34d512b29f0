/*
 * Full-screen in-app browser Activity that opens the URL from the "src_url" intent extra in a
 * WebView with back, forward, refresh and close buttons. onCreate builds the layout and wires the
 * WebView and the buttons. The web client's allowed click actions come from intent extras and are
 * limited to the default set. Cookie syncing and the chrome client follow pause and resume, and
 * onDestroy takes the WebView apart and destroys it.
 */
package com.vallania.sdk.base.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.SdkConstants;

import java.util.List;

public class DravivanBrowser extends Activity {

    public WebView webView;
    public ImageView backButton;
    public ImageView forwardButton;
    public ImageView refreshButton;
    public ImageView closeButton;
    public boolean featureRequested;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The result is set to OK at creation, so the caller receives RESULT_OK however the
            // page is left.
            this.setResult(Activity.RESULT_OK);
            // Window features must be requested before setContentView, so this comes first; the
            // progress bar is turned on only if the request was granted.
            this.featureRequested = this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
            if (this.featureRequested) {
                this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            }
            this.setContentView(R.layout.activity_zm_browser);
            this.webView = (WebView) this.findViewById(R.id.zm_wb);
            this.backButton = (ImageView) this.findViewById(R.id.btn_back);
            this.forwardButton = (ImageView) this.findViewById(R.id.btn_forward);
            this.refreshButton = (ImageView) this.findViewById(R.id.btn_refresh);
            this.closeButton = (ImageView) this.findViewById(R.id.ad_close);

            this.setupWebView();
            this.setupClickListeners();

            // createInstance must run before getInstance is used here and in onPause and onResume.
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [DravivanBrowser] onCreate Failed: ", e));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        SdkConstants.configure(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        // The chrome client is dropped while paused, and onResume sets a new one.
        this.webView.setWebChromeClient(null);
        WebView webView = this.webView;
        // When the activity is closing, loading is stopped and an empty URL is loaded, so the page
        // stops running before the WebView is paused.
        if (this.isFinishing()) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        this.webView.setWebChromeClient(new BrowserChromeClient(this));
        this.webView.onResume();
    }

    /**
     * Clears every view from the window's decor view before finishing, which detaches the WebView
     * from the layout.
     */
    @Override
    public final void finish() {
        ((ViewGroup) this.getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            try {
                this.webView.stopLoading();
                // Blank HTML replaces the page and history is cleared, and the WebView is detached
                // from its parent before destroy is called; any exception in these steps is
                // swallowed.
                this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                this.webView.clearHistory();
                this.webView.removeAllViews();
                ((ViewGroup) this.webView.getParent()).removeView(this.webView);
                this.webView.setWebViewClient(null);
                this.webView.destroy();
                // Nulling the field makes a later onDestroy skip this block.
                this.webView = null;
            } catch (Exception ignored) {
            }
        }
    }

    public final void setupWebView() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);

        BrowserWebViewClient webViewClient = new BrowserWebViewClient(this);
        this.webView.setWebViewClient(webViewClient);

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra falls back to false here; a missing action list parses to empty and
            // falls back to the defaults below.
            webViewClient.supportWebViewAction = intent.getBooleanExtra("support_web_view_action", false);
            List<ClickActions> clickActions = ClickActions.parse(intent.getStringExtra("web_view_actions"));
            if (clickActions.isEmpty()) {
                clickActions = ClickActions.defaultActions;
            }
            // Only actions that also appear in defaultActions are kept; for example, input parsed
            // to A and B where only A is a default leaves just A.
            webViewClient.clickActions.clear();
            for (ClickActions inputAction : clickActions) {
                if (ClickActions.defaultActions.contains(inputAction)) {
                    webViewClient.clickActions.add(inputAction);
                }
            }
        }
        // The start URL is read with a fresh getIntent call outside the null check above.
        this.webView.loadUrl(this.getIntent().getStringExtra("src_url"));
    }

    public final void setupClickListeners() {
        // Each button gets a transparent background and a listener that holds this activity.
        this.backButton.setBackgroundColor(Color.TRANSPARENT);
        this.backButton.setOnClickListener(new BackClickListener(this));
        this.forwardButton.setBackgroundColor(Color.TRANSPARENT);
        this.forwardButton.setOnClickListener(new ForwardClickListener(this));
        this.refreshButton.setBackgroundColor(Color.TRANSPARENT);
        this.refreshButton.setOnClickListener(new RefreshClickListener(this));
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setOnClickListener(new CloseClickListener(this));
    }
}
