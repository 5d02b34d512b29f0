package com.vallania.sdk.flow.components.video.template;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.vallania.sdk.base.common.ErrorMessages;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.DeviceUtils;
import com.vallania.sdk.base.common.webview.InnerWebView;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;
import com.vallania.sdk.base.common.webview.WebUtil;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedImageView;

/**
 * Template 1210, embedded InnerWebView implementation.
 *
 * <p>The template shows a CTA card and a container whose height animates open and closed. The
 * container hosts an embedded {@link InnerWebView} with its own toolbar, error view and progress bar.
 *
 * <p>Supports portrait and landscape.
 */
public final class WebViewTemplateLayer extends BaseTemplateLayer implements InnerWebViewHost {

    public OnCloseListener closeListener;

    public FullscreenContainerInitConfig.CtaConfig ctaConfig;

    // Embedded WebView controller + host view
    public InnerWebView  mWebView;
    public FrameLayout   mWebViewContainer;   // hosts the inflated web view layout

    // Embedded web-view UI
    public View     ctaCard;
    public ImageView      mBackBtn;
    public ImageView      mForwardBtn;
    public View       mRefreshBtn;
    public ImageView      mCloseBtn;
    public View     mToolbar;
    public View     mErrorView;
    public ProgressBar    mProgressBar;

    // Runtime state
    public int maxHeight;                     // expanded container height
    public ValueAnimator  mAnimator;


    // ── Layout selection ────────────────────────────────────────────────────

    @Override
    public final int getLayoutResId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1210_landscape
                : R.layout.layout_zm_template_1210;
    }

    // ── Field binding ───────────────────────────────────────────────────────

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig config) {
        ctaConfig = config.ctaConfig;

        RoundedImageView appIconImage = root.findViewById(R.id.app_icon);
        if (appIconImage != null && ctaConfig != null) {
            appIconImage.setCornerRadius(4);
            loadImage(appIconImage, ctaConfig.iconUrl);
        }

        TemplateViewBinder.bindAppInfo(root, config.ctaConfig);

        // Host the inner WebView inside the template's own fl_webview container. Without that
        // container nothing is set up and open() does nothing.
        setupInnerWebView(root);
    }

    @Override
    public final InnerWebViewHost getWebViewHost() {
        // Returns this only after setupInnerWebView has bound both the web view and its container;
        // otherwise returns null.
        return (mWebView != null && mWebViewContainer != null) ? this : null;
    }

    @Override
    public final boolean isAvailable() {
        // A positive maxHeight is required because open() animates the container towards it. A
        // zero target would leave the page at zero height.
        return mWebView != null && !mWebView.destroyed
                && mWebViewContainer != null && maxHeight > 0;
    }

    @Override
    public final boolean isExpanded() {
        if (mWebViewContainer == null) return false;
        ViewGroup.LayoutParams lp = mWebViewContainer.getLayoutParams();
        // Any positive height counts as expanded, including a height partway through an open or
        // close animation. MATCH_PARENT and WRAP_CONTENT are negative, so they count as collapsed.
        return lp != null && lp.height > 0;
    }

    @Override
    public final void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public final void open(String url) {
        try {
            // Returns without a log entry when the layer is unavailable or the URL is null or
            // empty.
            if (!isAvailable() || TextUtils.isEmpty(url)) return;

            // Snapshot currentHeight before mutating the LayoutParams so the future animation has a "from" value.
            int currentHeight = mWebViewContainer.getLayoutParams() != null
                    ? mWebViewContainer.getLayoutParams().height : 0;

            // 1. Hide the CTA card behind the WebView.
            if (ctaCard != null) ctaCard.setVisibility(View.INVISIBLE);

            // 2. Reset progress bar so each navigation re-drives the animation from 0
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // 3. Load URL via the shared safe entry point; a rejected URL is logged and shows the error view.
            boolean accepted = WebUtil.loadUrlSafely(mWebView, url);
            // The expand in step 4 still runs for a rejected URL, so the user sees the error view
            // inside the opened container.
            if (!accepted) {
                VallaniaLog.log(CUSTOM, "    >> [Template1210Layer] open blocked invalid url: " + url);
                setErrorVisible(true);
            } else {
                setErrorVisible(false);
            }

            // 4. Expand the container upward. Idempotent: if already expanded (e.g. user re-taps when the WebView is already open),
            //    skip the animation so we don't restart height animation.
            if (currentHeight < maxHeight) {
                // Cancelling first also strips a pending close animator's end listener. That
                // listener then cannot run after the container has been reopened.
                cancelAnimation();
                // Negative layout heights such as MATCH_PARENT (-1) start the animation from 0
                // rather than below it.
                mAnimator = ValueAnimator.ofInt(Math.max(currentHeight, 0), maxHeight);
                mAnimator.setDuration(250);
                mAnimator.addUpdateListener(this::onOpenAnimationUpdate);
                mAnimator.start();
            }
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] open Failed: ", t));
        }
    }

    @Override
    public final void close() {
        try {
            if (mWebViewContainer == null) return;
            // Negative MATCH_PARENT/WRAP_CONTENT values fall into the collapsed branch below, the
            // same as a missing LayoutParams.
            int h = mWebViewContainer.getLayoutParams() != null ? mWebViewContainer.getLayoutParams().height : 0;
            if (h <= 0) {
                // Already collapsed; make sure the CTA card is visible.
                if (ctaCard != null) ctaCard.setVisibility(View.VISIBLE);
                return;
            }

            // Collapses from wherever the container is now. An open interrupted at 400px shrinks
            // from 400 rather than from maxHeight.
            cancelAnimation();
            mAnimator = ValueAnimator.ofInt(h, 0);
            mAnimator.setDuration(250);
            mAnimator.addUpdateListener(this::onCloseAnimationUpdate);
            // Only the close animator gets an end listener. The open animator has update listeners
            // only.
            mAnimator.addListener(new Template1210AnimationEndListener(this));
            mAnimator.start();
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] close Failed: ", t));
        }
    }

    @Override
    public final void release() {
        try {
            // Clear the listener and stop the animator before destroying the web view, so no
            // callback reaches a destroyed view.
            closeListener = null;
            cancelAnimation();
            if (mWebView != null) {
                try {
                    // A failure in destroy() is swallowed so the view references below are still
                    // cleared.
                    mWebView.destroy();
                } catch (Throwable ignored) {
                }
                mWebView = null;
            }
            mWebViewContainer = null;
            ctaCard = null;
            mErrorView = null;
            mBackBtn = null;
            mForwardBtn = null;
            mRefreshBtn = null;
            mCloseBtn = null;
            mToolbar = null;
            mProgressBar = null;
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] onDestroy Failed: ", t));
        }
        // Outside the try, so the base release runs even if clearing this layer's state throws.
        super.release();
    }

    // ── Internal — WebView lifecycle & rendering ────────────────────────────

    public final void setupInnerWebView(View root) {
        try {
            // Idempotent guard: if mWebView is already populated we have nothing to do.
            if (mWebView != null) return;
            FrameLayout container = root.findViewById(R.id.fl_webview);
            if (container == null) {
                return;
            }

            // Expanded height: 75% of the screen width in landscape, 65% of the screen height in portrait.
            // If that fails or is not positive, fall back to 65% of DeviceUtils' screen width.
            int resolvedMaxHeight = 0;
            try {
                // Example: a 2400px-wide landscape screen gives 1800; a 2400px-tall portrait
                // screen gives 1560. The cast truncates.
                if (landscape) {
                    resolvedMaxHeight = (int) (root.getResources().getDisplayMetrics().widthPixels * 0.75f);
                } else {
                    resolvedMaxHeight = (int) (root.getResources().getDisplayMetrics().heightPixels * 0.65f);
                }
            } catch (Throwable ignored) {
                resolvedMaxHeight = 0;
            }
            if (resolvedMaxHeight <= 0) {
                try {
                    // Example: a 1080px DeviceUtils screen width gives 702.
                    resolvedMaxHeight = (int) (DeviceUtils.getScreenWidth() * 0.65f);
                } catch (Throwable ignored) {
                    resolvedMaxHeight = 0;
                }
                if (resolvedMaxHeight <= 0) resolvedMaxHeight = 0;
            }
            maxHeight = resolvedMaxHeight;
            // Fail closed: without a positive target height the expand animation would silently no-op and leave a 0-height container hosting an invisible InnerWebView.
            if (maxHeight <= 0) return;

            // The container is stored only after the height check passes. While it is null,
            // getWebViewHost() returns null and isAvailable() is false.
            mWebViewContainer = container;

            ctaCard = root.findViewById(R.id.cta_card);

            // Inflate the shared inner web view layout into fl_webview and pick up its child views.
            LayoutInflater.from(root.getContext()).inflate(R.layout.zm_inner_layout, container, true);
            mWebView  = container.findViewById(R.id.zm_wb);
            mErrorView = container.findViewById(R.id.lea_404);
            mBackBtn     = container.findViewById(R.id.wb_btn_back);
            mForwardBtn  = container.findViewById(R.id.wb_btn_forward);
            mRefreshBtn  = container.findViewById(R.id.refresh_button);
            mCloseBtn = container.findViewById(R.id.wb_ad_close);
            mToolbar     = container.findViewById(R.id.wb_layout_function);
            mProgressBar = container.findViewById(R.id.webview_progress);
            // Without zm_wb in the inflated layout, dropping the container makes the layer report
            // itself unavailable.
            if (mWebView == null) {
                mWebViewContainer = null;
                mWebView = null;
                return;
            }

            // WebViewClient for the embedded page.
            Template1210WebViewClient wvClient = new Template1210WebViewClient(this);
            mWebView.setWebViewClient(wvClient);

            // Progress tracking — drive the thin progress bar at the top.
            mWebView.setOnProgressChangedListener(this::onProgressChanged);

            // Wire up the toolbar.
            bindToolbar();

            // Start in collapsed state.
            if (mWebViewContainer.getLayoutParams() != null) {
                // Writing the params back with setLayoutParams requests a relayout. isExpanded()
                // is false until open() runs.
                mWebViewContainer.getLayoutParams().height = 0;
                mWebViewContainer.setLayoutParams(mWebViewContainer.getLayoutParams());
            }
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] setupInnerWebView Failed: ", t));
            // Any setup failure leaves the layer unavailable. getWebViewHost() returns null and
            // open() does nothing.
            mWebViewContainer = null;
            mWebView = null;
            ctaCard = null;
            mProgressBar = null;
        }
    }

    public final void bindToolbar() {
        try {
            if (mBackBtn != null) {
                mBackBtn.setBackgroundColor(Color.TRANSPARENT);
                mBackBtn.setOnClickListener(v -> {
                    // canGoBack/canGoForward guards make taps on an empty history do nothing.
                    if (mWebView != null && mWebView.canGoBack()) mWebView.goBack();
                });
            }
            if (mForwardBtn != null) {
                mForwardBtn.setBackgroundColor(Color.TRANSPARENT);
                mForwardBtn.setOnClickListener(v -> {
                    if (mWebView != null && mWebView.canGoForward()) mWebView.goForward();
                });
            }
            if (mRefreshBtn != null) {
                mRefreshBtn.setOnClickListener(v -> {
                    // The error view is hidden and the web view shown at once, before the reload
                    // reports any result.
                    if (mWebView != null) mWebView.reload();
                    // Hide the error view on a manual refresh.
                    setErrorVisible(false);
                });
            }
            if (mCloseBtn != null) {
                mCloseBtn.setBackgroundColor(Color.TRANSPARENT);
                // The close button only collapses the container through close(). It does not call
                // closeListener here.
                mCloseBtn.setOnClickListener(v -> close());
            }

            if (mToolbar != null) mToolbar.setVisibility(View.VISIBLE);
            // Sets the initial enabled state of back/forward from the fresh web view's history.
            updateNavButtons();
            setErrorVisible(false);
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] bindEmbeddedToolbar Failed: ", t));
        }
    }

    public final void updateNavButtons() {
        try {
            boolean hasWebView = mWebView != null;
            // hasWebView short-circuits, so canGoBack/canGoForward are never called on a null
            // view; both buttons are disabled then.
            if (mBackBtn != null)    mBackBtn.setEnabled(hasWebView && mWebView.canGoBack());
            if (mForwardBtn != null) mForwardBtn.setEnabled(hasWebView && mWebView.canGoForward());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called when the WebView's render process is gone. Cancels any running animation, drops the
     * dead WebView, resets the progress bar and navigation buttons and shows the error view.
     */
    public final void onRenderProcessGone(RenderProcessGoneDetail detail) {
        try {
            // RenderProcessGoneDetail.didCrash() exists only from API 26 (O). Older devices always
            // log false.
            boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && detail != null && detail.didCrash();
            VallaniaLog.log(CUSTOM, "    >> [Template1210Layer] onRenderProcessGone didCrash=" + didCrash);

            // Cancel any running animation and drop the dead WebView.
            cancelAnimation();
            if (mWebView != null) {
                if (mWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                }
                try {
                    mWebView.destroy();
                } catch (Throwable ignored) {
                }
            }
            // After this the layer is unavailable, so open() does nothing. setErrorVisible can no
            // longer change the dead view's visibility.
            mWebView = null;

            // Reset progress bar and navigation buttons.
            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.GONE);
            }
            updateNavButtons();

            // Show the template error view.
            setErrorVisible(true);
        } catch (Throwable t) {
            VallaniaLog.log(CUSTOM, ErrorMessages.of("    >> [Template1210Layer] handleWebViewRenderProcessGone Failed: ", t));
        }
    }

    /** Show / hide the template's {@code errorView} and hide / show the WebView accordingly. */
    public final void setErrorVisible(boolean visible) {
        try {
            if (mErrorView != null) {
                mErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (mWebView != null) {
                // The error view and web view are kept mutually exclusive.
                mWebView.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
            // Showing the error hides the progress bar. Hiding the error does not bring it back.
            if (visible && mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
        }
    }

    // ── Internal — animation + state transitions ────────────────────────────

    public final void cancelAnimation() {
        try {
            if (mAnimator != null) {
                // Listeners are removed before cancel(). Otherwise cancel() would deliver
                // cancel/end callbacks to them, including the close end listener.
                mAnimator.removeAllUpdateListeners();
                mAnimator.removeAllListeners();
                if (mAnimator.isRunning()) mAnimator.cancel();
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if the cancel above threw.
        mAnimator = null;
    }

    public final void onCloseAnimationUpdate(ValueAnimator animation) {
        int h = (int) animation.getAnimatedValue();
        // Frames arriving after release() find a null container and are ignored.
        if (mWebViewContainer == null) return;
        ViewGroup.LayoutParams lp = mWebViewContainer.getLayoutParams();
        if (lp == null) return;
        lp.height = h;
        mWebViewContainer.setLayoutParams(lp);
    }

    public final void onOpenAnimationUpdate(ValueAnimator animation) {
        int h = (int) animation.getAnimatedValue();
        if (mWebViewContainer == null) return;
        ViewGroup.LayoutParams lp = mWebViewContainer.getLayoutParams();
        if (lp == null) return;
        lp.height = h;
        mWebViewContainer.setLayoutParams(lp);
    }

    public final void onProgressChanged(WebView view, int progress) {
        try {
            if (mProgressBar == null) return;
            // Negative values are ignored. Values of 100 or more pin the bar at 100 and hide it.
            if (progress < 0) return;
            if (progress >= 100) {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
                return;
            }
            // Shows the bar again when a new page starts loading after an earlier load finished
            // and hid it.
            if (mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
        } catch (Throwable ignored) {
        }
    }
}
