/*
 * Hosts an embedded web page inside an ad template and grows or shrinks its frame with a height
 * animation. bindMetadata binds the app info and calls setupInnerWebView. That method sizes the
 * frame from the display, inflates the browser and toolbar into it, and starts it at height zero.
 * open loads a URL and animates the frame up to webViewHeight; close animates it back to zero. All
 * steps share the view fields and a single heightAnimator. release or a dead render process drops
 * the WebView, after which isAvailable is false and open does nothing.
 */
package com.vallania.sdk.flow.components.video.template;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DeviceUtil;
import com.vallania.sdk.base.common.webview.InnerWebView;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;
import com.vallania.sdk.base.common.webview.WebViewUrlLoader;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedImageView;

/**
 * L3 模板层 — 1210 内置网页模板。
 * <p>
 * 行为：
 * 1) 打开时向下扩容，隐藏 CTA 卡片（如可见）；
 * 2) 收起时向上缩回。
 * 内置页实例在绑定模板数据时初始化。
 */
public final class Template1210Layer extends BaseTemplateLayer implements InnerWebViewHost {

    // L2 View 引用
    public FrameLayout container;
    /**
     * Set only by setupInnerWebView, and cleared by release, by a failed setup or when the render
     * process dies; every toolbar action checks it for null.
     */
    public InnerWebView webView;
    public View ctaCard;
    public View lea404View;
    public ImageView backButton;
    public ImageView forwardButton;
    public View refreshButton;
    public ImageView closeButton;
    public View functionLayout;
    public ProgressBar progressBar;
    public OnCloseListener closeListener;
    public FullscreenContainerInitConfig.CtaConfig ctaConfig;

    /** 内置 WebView 预订高度（由 ready 状态计算） */
    public int webViewHeight;

    /** 当前扩容/收起动画 */
    public ValueAnimator heightAnimator;

    /**
     * Any value other than ORIENTATION_LANDSCAPE, including undefined, selects the portrait
     * layout.
     */
    @Override
    public int getLayoutId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1210_landscape
                : R.layout.layout_zm_template_1210;
    }

    @Override
    public void bindMetadata(View rootView, FullscreenContainerInitConfig.CtaConfig config, TemplateData templateData) {
        // Stored before anything else so the config is kept even if the icon or WebView setup
        // later fails.
        ctaConfig = config;
        RoundedImageView appIcon = rootView.findViewById(R.id.app_icon);
        if (appIcon != null && config != null && !TextUtils.isEmpty(config.iconUrl)) {
            appIcon.setCornerRadius(4);
            fillImage(appIcon, config.iconUrl);
        }
        TemplateViewBindUtil.bindAppInfo(rootView, config);
        // Only the first call does any work, because setupInnerWebView returns as soon as a
        // WebView exists.
        setupInnerWebView(rootView);
    }

    // --- InnerWebViewHost ---

    @Override
    public InnerWebViewHost getWebViewHost() {
        // Returns this layer only after a successful setup and before release or render-process
        // loss clear the references.
        return (webView != null && container != null) ? this : null;
    }

    @Override
    public boolean isAvailable() {
        // A non-positive webViewHeight means setup could not size the frame, so there is no target
        // to expand to.
        if (webView == null || webView.destroyed || container == null || webViewHeight <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isExpanded() {
        if (container == null) {
            return false;
        }
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Only a positive pixel height counts as expanded, so MATCH_PARENT (-1), WRAP_CONTENT (-2)
        // and the collapsed value 0 all read as not expanded.
        return params != null && params.height > 0;
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public void open(String url) {
        try {
            if (!isAvailable()) {
                return;
            }
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The current height is read before loading, so the expansion check below reflects the
            // state before this call.
            int currentHeight = 0;
            if (((View) container).getLayoutParams() != null) {
                currentHeight = ((View) container).getLayoutParams().height;
            }
            // 扩容时隐藏 CTA 卡片
            if (ctaCard != null) {
                ctaCard.setVisibility(View.INVISIBLE);
            }
            if (progressBar != null) {
                progressBar.setProgress(0);
                ((View) progressBar).setVisibility(View.VISIBLE);
            }
            // A blocked URL shows the error view but still falls through to the expansion, so the
            // user sees the error inside the opened frame.
            boolean loaded = WebViewUrlLoader.loadUrl(webView, url);
            if (!loaded) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1210Layer] open blocked invalid url: " + url);
                setErrorVisible(true);
            } else {
                setErrorVisible(false);
            }
            // An already open frame only loads the new URL and skips the animation.
            if (currentHeight >= webViewHeight) {
                return;
            }
            cancelHeightAnimator();
            // The start value is clamped because a negative layout constant such as MATCH_PARENT
            // is not a pixel height. Example: from 0 to webViewHeight 1521 over 250 ms.
            int from = Math.max(currentHeight, 0);
            int to = webViewHeight;
            heightAnimator = ValueAnimator.ofInt(from, to);
            heightAnimator.setDuration(250L);
            heightAnimator.addUpdateListener(this::updateHeightOpen);
            heightAnimator.start();
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] open Failed: ", t));
        }
    }

    @Override
    public void close() {
        try {
            if (container == null) {
                return;
            }
            int currentHeight = 0;
            if (((View) container).getLayoutParams() != null) {
                currentHeight = ((View) container).getLayoutParams().height;
            }
            // When the frame is already collapsed, the CTA card is shown again and no animation
            // runs.
            if (currentHeight <= 0) {
                if (ctaCard != null) {
                    ctaCard.setVisibility(View.VISIBLE);
                }
                return;
            }
            // A running open animation is stopped first so it cannot keep writing heights while
            // this one shrinks the frame.
            cancelHeightAnimator();
            heightAnimator = ValueAnimator.ofInt(currentHeight, 0);
            heightAnimator.setDuration(250L);
            heightAnimator.addUpdateListener(this::updateHeightClose);
            // End-of-animation handling is delegated to CloseAnimatorListener, which receives this
            // layer.
            heightAnimator.addListener(new CloseAnimatorListener(this));
            heightAnimator.start();
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] close Failed: ", t));
        }
    }

    @Override
    public void release() {
        try {
            // The listener is cleared first so no close callback can reach the owner during
            // teardown.
            closeListener = null;
            cancelHeightAnimator();
            if (webView != null) {
                // This inner try lets the view references below be nulled even if destroy throws.
                try {
                    webView.destroy();
                } catch (final Throwable ignore) {
                }
                webView = null;
            }
            container = null;
            ctaCard = null;
            lea404View = null;
            backButton = null;
            forwardButton = null;
            refreshButton = null;
            closeButton = null;
            functionLayout = null;
            progressBar = null;
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] onDestroy Failed: ", t));
        }
        // This call sits outside the try, so the base class is released even if the cleanup above
        // fails.
        super.release();
    }

    // --- 内置页 WebView 绑定 ---

    public void setupInnerWebView(View rootView) {
        try {
            if (webView != null) {
                return;
            }
            FrameLayout layout = rootView.findViewById(R.id.fl_webview);
            if (layout == null) {
                return;
            }
            int height = 0;
            try {
                // When ready is set, the height is three quarters of the screen width; otherwise
                // it is 65% of the screen height. Example on a 1080x2340 display: 810 versus 1521.
                if (ready) {
                    height = (int) (rootView.getResources().getDisplayMetrics().widthPixels * 0.75f);
                } else {
                    height = (int) (rootView.getResources().getDisplayMetrics().heightPixels * 0.65f);
                }
            } catch (final Throwable ignore) {
            }
            // The fallback covers metrics that threw or gave zero, using 65% of the device screen
            // width.
            if (height <= 0) {
                try {
                    height = (int) (DeviceUtil.getScreenWidth() * 0.65f);
                } catch (final Throwable ignore) {
                    height = 0;
                }
            }
            webViewHeight = height;
            // The method returns before container is assigned, so the layer stays unavailable.
            if (webViewHeight <= 0) {
                return;
            }
            container = layout;
            ctaCard = rootView.findViewById(R.id.cta_card);
            // The browser layout is inflated and attached directly into the frame; the lookups
            // below search only that inflated subtree.
            LayoutInflater.from(rootView.getContext()).inflate(R.layout.zm_inner_layout, layout, true);
            webView = layout.findViewById(R.id.zm_wb);
            lea404View = layout.findViewById(R.id.lea_404);
            backButton = layout.findViewById(R.id.btn_back);
            forwardButton = layout.findViewById(R.id.btn_forward);
            refreshButton = layout.findViewById(R.id.refresh_button);
            closeButton = layout.findViewById(R.id.ad_close);
            functionLayout = layout.findViewById(R.id.layout_function);
            progressBar = layout.findViewById(R.id.webview_progress);
            if (webView != null) {
                EmbeddedBrowserClient client = new EmbeddedBrowserClient(this);
                webView.setWebViewClient(client);
                webView.setOnProgressChangedListener(this::onProgressChanged);
                bindToolbar();
                // The frame starts at height zero, so it stays hidden until open animates it up to
                // webViewHeight.
                ViewGroup.LayoutParams params = container.getLayoutParams();
                if (params != null) {
                    params.height = 0;
                    container.setLayoutParams(params);
                }
            } else {
                // If the inflated layout has no WebView, container is cleared so getWebViewHost
                // returns null.
                container = null;
                webView = null;
            }
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] setupInnerWebView Failed: ", t));
            // On failure the references are reset so isAvailable and getWebViewHost report the
            // layer as unusable.
            container = null;
            webView = null;
            ctaCard = null;
            progressBar = null;
        }
    }

    public void bindToolbar() {
        try {
            if (backButton != null) {
                backButton.setBackgroundColor(0);
                // Each click handler re-reads webView because it may have been nulled since
                // binding.
                backButton.setOnClickListener(v -> {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                });
            }
            if (forwardButton != null) {
                forwardButton.setBackgroundColor(0);
                forwardButton.setOnClickListener(v -> {
                    if (webView != null && webView.canGoForward()) {
                        webView.goForward();
                    }
                });
            }
            if (refreshButton != null) {
                refreshButton.setOnClickListener(v -> {
                    if (webView != null) {
                        webView.reload();
                    }
                    // The error view is hidden right after reload, so the WebView reappears while
                    // the page loads again.
                    setErrorVisible(false);
                });
            }
            if (closeButton != null) {
                closeButton.setBackgroundColor(0);
                // The close button only collapses the frame through close; it does not release the
                // WebView.
                closeButton.setOnClickListener(v -> close());
            }
            if (functionLayout != null) {
                functionLayout.setVisibility(View.VISIBLE);
            }
            // Button states and error view are set once here to match the fresh, history-less
            // WebView.
            updateNavigationButtons();
            setErrorVisible(false);
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] bindEmbeddedToolbar Failed: ", t));
        }
    }

    public void updateNavigationButtons() {
        try {
            boolean hasWebView = webView != null;
            if (backButton != null) {
                // Both buttons are disabled once the WebView is gone.
                backButton.setEnabled(hasWebView && webView.canGoBack());
            }
            if (forwardButton != null) {
                forwardButton.setEnabled(hasWebView && webView.canGoForward());
            }
        } catch (final Throwable ignore) {
        }
    }

    public void onRenderProcessGone(RenderProcessGoneDetail detail) {
        try {
            boolean crash = false;
            // didCrash is read only on API 26 and above with a non-null detail; otherwise the log
            // reports false.
            if (Build.VERSION.SDK_INT >= 26 && detail != null) {
                crash = detail.didCrash();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1210Layer] onRenderProcessGone didCrash=" + crash);
            cancelHeightAnimator();
            // The dead WebView is detached and destroyed before the reference is dropped. The
            // calls below then skip the WebView, and isAvailable() turns false, so later open()
            // calls do nothing.
            if (webView != null) {
                try {
                    if (webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.destroy();
                } catch (final Throwable ignore) {
                }
            }
            webView = null;
            if (progressBar != null) {
                progressBar.setProgress(0);
                ((View) progressBar).setVisibility(View.GONE);
            }
            updateNavigationButtons();
            // The error view stays shown after the WebView is dropped, since there is nothing left
            // to display.
            setErrorVisible(true);
        } catch (final Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template1210Layer] handleWebViewRenderProcessGone Failed: ", t));
        }
    }

    public void setErrorVisible(boolean visible) {
        try {
            if (lea404View != null) {
                // The error view and the WebView are toggled in opposite directions.
                lea404View.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (webView != null) {
                webView.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
            // The progress bar is hidden only when the error is shown; hiding the error leaves it
            // as it was.
            if (visible && progressBar != null) {
                ((View) progressBar).setVisibility(View.GONE);
            }
        } catch (final Throwable ignore) {
        }
    }

    public void cancelHeightAnimator() {
        try {
            if (heightAnimator != null) {
                heightAnimator.removeAllUpdateListeners();
                heightAnimator.removeAllListeners();
                if (heightAnimator.isRunning()) {
                    heightAnimator.cancel();
                }
            }
        } catch (final Throwable ignore) {
        }
        // The reference is dropped outside the try, so even a failed cancel leaves no stale
        // animator. Listeners are removed before cancel, so a cancelled close does not trigger its
        // end listener.
        heightAnimator = null;
    }

    public void updateHeightClose(ValueAnimator animator) {
        // ofInt animators produce Integer values, so the cast unboxes the current frame height.
        int height = (int) animator.getAnimatedValue();
        if (container != null) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (params != null) {
                params.height = height;
                // Writing the height back through setLayoutParams triggers a relayout on each
                // frame.
                container.setLayoutParams(params);
            }
        }
    }

    public void updateHeightOpen(ValueAnimator animator) {
        // Each frame writes the animated height into the frame's layout params.
        int height = (int) animator.getAnimatedValue();
        if (container != null) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            if (params != null) {
                params.height = height;
                container.setLayoutParams(params);
            }
        }
    }

    public void onProgressChanged(WebView view, int newProgress) {
        try {
            if (progressBar == null) {
                return;
            }
            // Negative progress is ignored. A value of 100 or more pins the bar at 100 and hides
            // it. Example: 42 makes the bar visible at 42.
            if (newProgress >= 0) {
                if (newProgress >= 100) {
                    progressBar.setProgress(100);
                    ((View) progressBar).setVisibility(View.GONE);
                } else {
                    if (((View) progressBar).getVisibility() != View.VISIBLE) {
                        ((View) progressBar).setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }
        } catch (final Throwable ignore) {
        }
    }
}
