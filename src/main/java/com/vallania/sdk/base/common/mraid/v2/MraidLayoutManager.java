package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.mraid.MraidDialog;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.CloseClickEvent;

/**
 * Places an MRAID ad's web view: inside the ad view (default), in the expand dialog (expanded),
 * or in a container over the activity's decor view (resized). Also holds the internal browser.
 */
public final class MraidLayoutManager {
    /** The ad view; it is also the content view that holds the web view by default. */
    public final MraidAdView adView;
    public final MraidAdView eventBus;
    public final MraidAdView contentView;
    public final MraidAdView hostBridge;
    public final Context context;
    public final MraidConfig config;
    public final MraidWebViewManager webViewManager;
    public final MraidWebViewManager viewHolder;

    public ExpandDialog expandDialog;
    /** The internal browser. */
    public MraidDialog dialog;
    /** The container handed out while the ad is expanded. */
    public FrameLayout adContainer;
    /** Holds the content view where the ad is placed. */
    public FrameLayout wrapper;
    /** Holds the web view while the ad is resized. */
    public FrameLayout resizeContainer;
    public View closeView;
    public boolean expandFlag = false;
    public boolean layoutEnabled = true;

    public MraidLayoutManager(MraidAdView adView, Context context, MraidConfig config, MraidWebViewManager webViewManager) {
        this.adView = adView;
        this.eventBus = adView;
        this.contentView = adView;
        this.hostBridge = adView;
        this.context = context;
        this.config = config;
        this.webViewManager = webViewManager;
        this.viewHolder = webViewManager;
    }

    public final boolean isExpanded() {
        return expandFlag && adContainer != null;
    }

    /**
     * Puts the main web view into the content view, full size.
     */
    public final void prepare() {
        MraidWebView webView = webViewManager.webView;
        if (!layoutEnabled || webView == null || webView.getParent() == contentView) {
            return;
        }
        removeFromParent(webView);
        contentView.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The web view has left the content view for the expand dialog; the ad slot keeps its wrapper.
     */
    public final void detach() {
        expandFlag = true;
        adContainer = wrapper;
    }

    /**
     * Leaves the expanded layout. After a two-part expand the second web view stays in the dialog
     * (it is released by its manager); otherwise the main web view returns to the content view.
     */
    public final void setExpanded(boolean twoPart) {
        ExpandDialog dialog = expandDialog;
        expandDialog = null;
        if (dialog != null) {
            MraidWebView webView = webViewManager.webView;
            if (!twoPart && webView != null && webView.getParent() == dialog.rootLayout) {
                dialog.rootLayout.removeView(webView);
            }
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
        expandFlag = false;
        adContainer = null;
        if (!twoPart) {
            prepare();
        }
    }

    /**
     * Shows the web view at the given px box over the decor view, with a close area at
     * (closeX, closeY).
     */
    public final void showResized(ViewGroup decorView, MraidWebView webView, int left, int top, int width, int height,
                                  int closeX, int closeY) {
        removeFromParent(webView);
        resizeContainer = new FrameLayout(context);
        resizeContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeView = new View(context);
        closeView.setOnClickListener(v -> eventBus.post(new CloseClickEvent()));
        resizeContainer.addView(closeView, closeParams(left, top, closeX, closeY));
        decorView.addView(resizeContainer, boxParams(left, top, width, height));
    }

    public final void updateResized(MraidWebView webView, int left, int top, int width, int height, int closeX, int closeY) {
        if (resizeContainer == null) {
            return;
        }
        if (webView.getParent() != resizeContainer) {
            removeFromParent(webView);
            resizeContainer.addView(webView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        resizeContainer.setLayoutParams(boxParams(left, top, width, height));
        if (closeView != null) {
            closeView.setLayoutParams(closeParams(left, top, closeX, closeY));
            closeView.bringToFront();
        }
    }

    /**
     * Undoes a resize: the web view returns to the content view.
     */
    public final void reset() {
        if (resizeContainer == null) {
            return;
        }
        MraidWebView webView = webViewManager.webView;
        if (webView != null && webView.getParent() == resizeContainer) {
            resizeContainer.removeView(webView);
        }
        removeFromParent(resizeContainer);
        resizeContainer.removeAllViews();
        resizeContainer = null;
        closeView = null;
        prepare();
    }

    /**
     * Re-applies the layout of the given state after a change (orientation, expand properties):
     * the close controls stay on top of the ad.
     */
    public final void open(Context context, boolean transitioning, int state) {
        if (state == 3 && expandDialog != null) {
            expandDialog.countdownView.bringToFront();
        } else if (state == 4 && resizeContainer != null && closeView != null) {
            closeView.bringToFront();
            resizeContainer.requestLayout();
        }
    }

    public final void resize(Context context, boolean transitioning, int state) {
        open(context, transitioning, state);
    }

    public final void updateLayoutForContext(Context context, boolean expanded, int state) {
        open(context, expanded, state);
    }

    public final void setLayoutEnabled(boolean enabled) {
        this.layoutEnabled = enabled;
    }

    /**
     * Removes the web views from the content view.
     */
    public final void removeViews() {
        contentView.removeAllViews();
    }

    /**
     * Drops the resize container and the internal browser's page.
     */
    public final void releaseResources() {
        if (resizeContainer != null) {
            removeFromParent(resizeContainer);
            resizeContainer.removeAllViews();
            resizeContainer = null;
            closeView = null;
        }
        if (dialog != null) {
            try {
                dialog.webView.stopLoading();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static FrameLayout.LayoutParams boxParams(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    public static FrameLayout.LayoutParams closeParams(int left, int top, int closeX, int closeY) {
        int size = Utils.dpToPx(32);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = closeX - left;
        params.topMargin = closeY - top;
        return params;
    }
}
