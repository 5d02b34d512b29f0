/*
 * Drives the MRAID JavaScript bridge for a banner or interstitial web view. It decides when a
 * bridge is ready, pushes screen, size, position, exposure and orientation values into the page
 * through evaluateScript, and handles the page's expand and close requests. Two bridges are
 * tracked: the primary one and an optional expanded one created by two-part expand, and requests
 * from any other bridge are dropped. Expand validates on the calling thread and then does the view
 * work through runOnExecutor, while close hands off to CloseTask or StateUpdateTask. Layout pushes
 * go through updateLayoutForState, which also advances the shared BannerStateTracker when asked.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.banner.BannerErrorListener;
import com.vallania.sdk.base.common.campaign.OrientationMapper;
import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.PlacementTypes;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.util.ScreenUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class MraidBridgeHandler implements BannerListener {
    public final ActivityProvider layoutManager;
    public final MraidAdConfig bridgeConfig;
    public final BannerStateTracker mraidState;
    public final MraidWebViewManager webViewHolder;
    public final MraidHost expandController;
    public final OrientationController dialogManager;
    public final BannerCallbacks callbackHolder;
    /**
     * Bridge of the ad's main web view, and one of the two bridges that isStaleBridge accepts.
     */
    public BridgeRequest primaryBridge;
    /**
     * Bridge created by a two-part expand. While it is non-null, expand refuses another expansion,
     * and updateLayoutForState measures it against the background web view.
     */
    public BridgeRequest expandedBridge;
    public PendingCheck pendingCheck;

    /**
     * Returns true for null or for any bridge that is neither the primary nor the expanded one, so
     * expand and close ignore calls from a bridge this handler does not hold.
     */
    public final boolean isStaleBridge(BridgeRequest bridge) {
        return bridge == null || (bridge != this.primaryBridge && bridge != this.expandedBridge);
    }

    /**
     * Sends the placement type, enables features 1 through 6, pushes layout and fires 'ready', but
     * only after every gate passes: a non-null bridge, the maxSizeMode checks,
     * mraidState.isConditionMet(), and a raw bridge state of exactly 1. A failed gate returns
     * silently, so the method can be called again once the state allows.
     */
    public final void initBridge(BridgeRequest mraidBridge) {
        if (mraidBridge == null) {
            return;
        }
        // With maxSizeMode above 0, the primary bridge waits for mraidState.clicked and the
        // expanded bridge for mraidState.finished; a bridge that is neither skips both checks.
        if (this.bridgeConfig.maxSizeMode > 0) {
            if (mraidBridge == this.primaryBridge && !this.mraidState.clicked) {
                return;
            }
            if (mraidBridge == this.expandedBridge && !this.mraidState.finished) {
                return;
            }
        }
        if (!mraidState.isConditionMet()) return;
        if (mraidBridge.getState() != 1) {
            return;
        }
        final int placementType = this.bridgeConfig.placementType;
        if (!mraidBridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setPlacementType: " + PlacementTypes.describe(placementType));
            // Only placement type 2 is reported as interstitial; every other value, including the
            // 1 used for banners, becomes inline.
            String str = placementType == 2 ? "interstitial" : "inline";
            mraidBridge.webView.evaluateScript(StringUtils.concat("mraid.setPlacementType('", str, "');"));
        }
        mraidBridge.enableFeature(1);
        mraidBridge.enableFeature(2);
        mraidBridge.enableFeature(3);
        mraidBridge.enableFeature(4);
        mraidBridge.enableFeature(5);
        mraidBridge.enableFeature(6);
        // The primary bridge gets layout for its mapped placement type without a state change
        // (mapped 0 sends state 2, mapped 1 sends state 3, others send nothing), and then
        // mraidState moves to 2. The expanded bridge instead gets state 3 with the state change
        // applied.
        if (mraidBridge == this.primaryBridge) {
            int map = OrientationMapper.map(this.bridgeConfig.placementType);
            if (map != 0) {
                if (map == 1) {
                    updateLayoutForState(mraidBridge, 3, false);
                }
            } else {
                updateLayoutForState(mraidBridge, 2, false);
            }
            mraidState.setState(2, mraidBridge);
        } else {
            updateLayoutForState(mraidBridge, 3, true);
        }
        // 'ready' is fired last, so the placement type, features and layout values are sent to the
        // page before it.
        if (!mraidBridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 sendReady: ");
            mraidBridge.webView.evaluateScript("mraid.fireEvent('ready');");
        }
    }

    /**
     * Does the view work of an expand and is meant to run through runOnExecutor after expand has
     * validated the request. Orientation is applied first, and the rest splits into a two-part
     * path and a one-part path.
     */
    public final void expandBridge(BridgeRequest bridge, boolean twoPart, String url, Activity activity) {
        this.dialogManager.applyOrientation(this.layoutManager.getActivity(), bridge);
        if (twoPart) {
            // Two-part expand: the url is loaded into a second web view shown in the expand dialog
            boolean detachAdView = bridge.getState() == 4;
            if (detachAdView) {
                updateLayoutForState(bridge, 2, true);
            }
            // The new bridge becomes expandedBridge at once, and child and parent below are both
            // that same object. Setting loaded and clearing finished means that, with maxSizeMode
            // above 0, initBridge holds the new bridge back until finished is set again.
            BridgeRequest newBridge = new BridgeRequest();
            this.expandedBridge = newBridge;
            final BridgeRequest child = newBridge;
            child.owner = this;
            BannerStateTracker tracker = mraidState;
            tracker.loaded = true;
            tracker.finished = false;
            final MraidHost host = this.expandController;
            BridgeRequest parent = this.expandedBridge;
            if (detachAdView) {
                View adView = host.webViewManager.webView;
                // With no ad web view, the error is reported on the new bridge and posted as an
                // ErrorEvent, and the method continues to reset the host and build the dialog.
                if (adView == null) {
                    parent.reportError("Can not expand, webview is null.", "expand");
                    ComponentError error2 = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");
                    host.eventBus.post(new ErrorEvent(error2));
                } else {
                    ViewGroup adParent = (ViewGroup) adView.getParent();
                    if (adParent != null) {
                        adParent.removeView(adView);
                    }
                }
                host.reset();
            }
            ExpandDialog dialog = new ExpandDialog(host, activity);
            MraidWebViewManager manager = host.webViewManager;
            // The background web view is created on first use with the manager's context and
            // callbacks, and is reused after that.
            if (manager.backgroundWebView == null) {
                MraidWebView createdWebView = new MraidWebView(manager.context, true);
                createdWebView.setHandler(manager.callbacks);
                manager.backgroundWebView = createdWebView;
            }
            MraidWebView webView = manager.backgroundWebView;
            if (webView == null) {
                throw new IllegalArgumentException("webView null");
            }
            parent.webView = webView;
            MraidWebViewManager loadManager = host.webViewManager;
            // Without an activity, the error goes only to the banner error listener when one is
            // set; the url is not loaded, but the dialog is still shown.
            if (activity == null) {
                ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "Cannot load two-part expand - no activity found");
                BannerErrorListener listener = loadManager.bannerHolder.listener;
                if (listener != null) {
                    listener.onError(error);
                }
            } else {
                if (loadManager.backgroundWebView == null) {
                    MraidWebView createdWebView = new MraidWebView(loadManager.context, true);
                    createdWebView.setHandler(loadManager.callbacks);
                    loadManager.backgroundWebView = createdWebView;
                }
                MraidWebView webView1 = loadManager.backgroundWebView;
                // The web view's jsBridge and its MASTMRAIDWebView JavaScript interface are both
                // set to the new bridge before the url is loaded, so the loaded page can call into
                // that bridge.
                webView1.jsBridge = parent;
                webView1.addJavascriptInterface(parent, "MASTMRAIDWebView");
                webView1.loadUrl(url);
            }
            // The web view is added to the dialog's layout, filling it (-1 is MATCH_PARENT), only
            // if it is not already there; the close button is then brought in front of it.
            if (child.webView.getParent() != dialog.layout) {
                if (child.webView.getParent() != null) {
                    ((ViewGroup) child.webView.getParent()).removeView(child.webView);
                }
                ((ViewGroup) dialog.layout).addView(child.webView, new ViewGroup.LayoutParams(-1, -1));
            }
            ((View) dialog.closeButton).bringToFront();
            dialog.show();
            host.expandDialog = dialog;
            return;
        }
        // One-part expand detaches the existing ad web view from its parent and shows it at full
        // size in a new ExpandDialog. A null activity or a null web view posts an ErrorEvent on
        // the host's bus instead, and no dialog is shown.
        MraidHost host = this.expandController;
        if (activity == null) {
            ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "mraidExpand current activity is null");
            host.eventBus.post(new ErrorEvent(error));
        } else {
            View adView = host.webViewManager.webView;
            if (adView == null) {
                bridge.reportError("Can not expand, webview is null.", "expand");
                ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");
                host.eventBus.post(new ErrorEvent(error));
            } else {
                ViewGroup adParent = (ViewGroup) adView.getParent();
                if (adParent != null) {
                    adParent.removeView(adView);
                }
                host.reset();
                ExpandDialog dialog = new ExpandDialog(host, activity);
                View webView = host.webViewManager.webView;
                if (webView.getParent() != dialog.layout) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    ((ViewGroup) dialog.layout).addView(webView, new ViewGroup.LayoutParams(-1, -1));
                }
                ((View) dialog.closeButton).bringToFront();
                dialog.show();
                host.expandDialog = dialog;
            }
        }
    }

    /**
     * Handles the page's expand call. The checks run synchronously and report errors back to the
     * bridge, and only a request that passes all of them is queued to expandBridge. A non-empty
     * url selects two-part expand.
     */
    public final void expand(BridgeRequest bridge, String url) {
        if (isStaleBridge(bridge)) {
            return;
        }
        // The checks run in this order: stale bridge (silent), interstitial placement, an
        // expansion already in place (a background web view or an expanded bridge), and a missing
        // activity.
        if (this.bridgeConfig.isInterstitial()) {
            bridge.reportError("Cannot expand interstitial", "expand");
            return;
        }
        BridgeRequest bridgeRequest = this.expandedBridge;
        if (this.webViewHolder.backgroundWebView != null || bridgeRequest != null) {
            bridge.reportError("Cannot expand two webviews", "expand");
            return;
        }
        final Activity activity = this.layoutManager.getActivity();
        if (activity == null) {
            bridge.reportError("Cannot expand, Activity is null", "expand");
            return;
        }
        // Example: a null url or "" gives a one-part expand, and any other text gives a two-part
        // expand.
        boolean twoPart = !TextUtils.isEmpty(url);
        // On the mapped bridge state, 2 is rejected as already expanded and 4 returns silently. 0
        // is allowed only once mraidState.loaded is true, and only for a one-part expand. Other
        // values go ahead.
        int map = OrientationMapper.map(bridge.getState());
        if (map != 0) {
            if (map == 2) {
                bridge.reportError("Can not expand while state is expanded.", "expand");
                return;
            }
            if (map == 4) {
                return;
            }
        } else if (!this.mraidState.loaded || twoPart) {
            bridge.reportError("Can not expand while state is loading.", "expand");
            return;
        }
        // Final copies let the lambda capture these values; the activity fetched above is the one
        // passed on, with no second lookup.
        final boolean finalTwoPart = twoPart;
        final String finalUrl = url;
        final BridgeRequest finalBridge = bridge;
        this.runOnExecutor(() -> MraidBridgeHandler.this.expandBridge(finalBridge, finalTwoPart, finalUrl, activity));
    }

    /**
     * Handles the page's close call for a bridge this handler holds.
     */
    public final void close(BridgeRequest bridge) {
        if (isStaleBridge(bridge)) {
            return;
        }
        // An interstitial closes through the callback holder's close listener when one is set and
        // then restores orientation, without checking bridge state.
        if (this.bridgeConfig.isInterstitial()) {
            final DelegatingListener closeListener = this.callbackHolder.closeListener;
            if (closeListener != null) {
                closeListener.onClose();
            }
            this.dialogManager.restoreOrientation();
            return;
        }
        // On the mapped state, 1 does nothing, 2 queues CloseTask, 3 queues StateUpdateTask for
        // this bridge, and any other value is only logged.
        int map = OrientationMapper.map(bridge.getState());
        if (map != 1) {
            if (map != 2) {
                if (map != 3) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  mraidClose bridge.getState() is unknown");
                } else {
                    runOnExecutor(new StateUpdateTask(this, bridge));
                }
            } else {
                runOnExecutor(new CloseTask(this));
            }
        }
    }

    /**
     * Re-pushes layout values. With mapped placement type 1, only the primary bridge is refreshed,
     * with a state change to 3, and orientation is re-applied. Mapped 0 refreshes the expanded
     * bridge without a state change when mraidState.loaded is true, and then the primary bridge
     * with one. Other values do nothing. A null bridge is tolerated because updateLayoutForState
     * only logs it.
     */
    public final void refreshState() {
        int map = OrientationMapper.map(this.bridgeConfig.placementType);
        if (map != 0) {
            if (map == 1 && this.primaryBridge != null) {
                updateLayoutForState(this.primaryBridge, 3, true);
                this.dialogManager.applyOrientation(this.layoutManager.getActivity(), this.primaryBridge);
            }
            return;
        }
        if (this.mraidState.loaded) {
            updateLayoutForState(this.expandedBridge, 3, false);
        }
        updateLayoutForState(this.primaryBridge, 3, true);
    }

    /**
     * Wraps the work in a BridgeRunnable bound to this handler and submits it to the shared
     * TaskExecutor; a null work item is dropped.
     */
    public final void runOnExecutor(Runnable work) {
        if (work == null) {
            return;
        }
        BridgeRunnable task = new BridgeRunnable(this, work);
        TaskExecutor.INSTANCE.execute(task);
    }

    /**
     * Measures the screen, display, ad container and web view, converts each with Utils.pxToDp,
     * and pushes them into the page as screen size, max size, default position, current position,
     * viewability, exposure and app orientation. When changed is true, it also moves mraidState to
     * the given state, and for state 3 it first fills in missing expand properties. Each script
     * call is skipped while the bridge is detached, but the state change is not.
     */
    public final void updateLayoutForState(BridgeRequest bridge, int state, boolean changed) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " updateMRAIDLayoutForState: " + changed);
        if (bridge == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  Bridge is null");
            return;
        }
        // The expanded bridge is measured against the background web view and every other bridge
        // against the main web view; if that view is null, nothing is sent.
        View webView = bridge == this.expandedBridge ? this.webViewHolder.backgroundWebView : this.webViewHolder.webView;
        if (webView == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  WebView is null");
            return;
        }
        // Screen size comes from ScreenUtil, while max size comes from the system display metrics,
        // so the two are measured separately.
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int screenWidth = Utils.pxToDp(ScreenUtil.getScreenWidth());
        final int screenHeight = Utils.pxToDp(ScreenUtil.getScreenHeight());
        int maxWidth = Utils.pxToDp(displayMetrics.widthPixels);
        int maxHeight = Utils.pxToDp(displayMetrics.heightPixels);
        // Default position stays at 0,0 with a size of 0x0 when there is no layout manager.
        int defaultAreaWidth = 0;
        int defaultAreaHeight = 0;
        int defaultPosX = 0;
        int defaultPosY = 0;
        if (this.layoutManager != null) {
            View adLayout = this.layoutManager;
            float pxWidth = adLayout.getWidth();
            float pxHeight = adLayout.getHeight();
            defaultAreaWidth = Utils.pxToDp(pxWidth);
            defaultAreaHeight = Utils.pxToDp(pxHeight);
            final int[] location = new int[2];
            adLayout.getLocationOnScreen(location);
            defaultPosX = Utils.pxToDp(location[0]);
            defaultPosY = Utils.pxToDp(location[1]);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler layoutManager.getAdView() NullPointerException ");
        }
        float webViewPxWidth = webView.getWidth();
        float webViewPxHeight = webView.getHeight();
        final int currentAreaWidth = Utils.pxToDp(webViewPxWidth);
        final int currentAreaHeight = Utils.pxToDp(webViewPxHeight);
        final int[] webViewLocation = new int[2];
        webView.getLocationOnScreen(webViewLocation);
        final int currentPosX = Utils.pxToDp(webViewLocation[0]);
        final int currentPosY = Utils.pxToDp(webViewLocation[1]);
        // Current position starts as the web view's own bounds. Mapped state 1 replaces it with
        // the default position, and mapped 2 with the full max size at 0,0; other values keep the
        // web view bounds.
        int posX = currentPosX;
        int posY = currentPosY;
        int width = currentAreaWidth;
        int height = currentAreaHeight;
        int max = OrientationMapper.map(state);
        if (max != 1) {
            if (max == 2) {
                posX = 0;
                posY = 0;
                width = maxWidth;
                height = maxHeight;
            }
        } else {
            posX = defaultPosX;
            posY = defaultPosY;
            width = defaultAreaWidth;
            height = defaultAreaHeight;
        }
        // An interstitial reports the full screen size for default, max and current size and a
        // default position of 0,0, whatever the state; the current x and y are not reset.
        if (this.bridgeConfig.isInterstitial()) {
            defaultPosX = 0;
            defaultPosY = 0;
            defaultAreaWidth = screenWidth;
            defaultAreaHeight = screenHeight;
            maxWidth = screenWidth;
            maxHeight = screenHeight;
            width = screenWidth;
            height = screenHeight;
        }

        if (!bridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setScreenSize: width:" + screenWidth + ",height:" + screenHeight);
            bridge.webView.evaluateScript(new StringBuilder().append("mraid.setScreenSize({width:").append(screenWidth).append(",height:").append(screenHeight).append("});").toString());
        }
        if (!bridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setMaxSize: width:" + maxWidth + ",height:" + maxHeight);
            bridge.webView.evaluateScript("mraid.setMaxSize({width:" + maxWidth + ",height:" + maxHeight + "});");
        }
        if (!bridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setDefaultPosition: width:" + defaultAreaWidth + ",height:" + defaultAreaHeight);
            bridge.webView.evaluateScript("mraid.setDefaultPosition({x:" + defaultPosX + ",y:" + defaultPosY + ",width:" + defaultAreaWidth + ",height:" + defaultAreaHeight + "});");
        }
        // Expand properties are filled only when changed is true and state is 3, and only if width
        // or height is 0 or less. Example: a fresh ExpandProperties with a current size of 320x50
        // becomes {width:320,height:50,useCustomClose:'false'}.
        if (changed && state == 3) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getExpandProperties: " + bridge.expandProperties);
            final ExpandProperties expandProperties = bridge.expandProperties;
            if (expandProperties.height <= 0 || expandProperties.width <= 0) {
                expandProperties.width = width;
                expandProperties.height = height;
            }
            if (!bridge.isDetached()) {
                bridge.expandProperties = expandProperties;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setExpandProperties: " + expandProperties.toString());
                bridge.webView.evaluateScript("mraid.setExpandProperties(" + expandProperties.toString() + ");");
            }
        }
        // The state change runs between setDefaultPosition and setCurrentPosition, and it runs
        // even when the bridge is detached.
        if (changed) {
            mraidState.setState(state, bridge);
        }
        if (!bridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentPosition: width:" + width + ",height:" + height + ", x:" + posX + ",y:" + posY);
            bridge.webView.evaluateScript("mraid.setCurrentPosition({x:" + posX + ",y:" + posY + ",width:" + width + ",height:" + height + "});");
        }
        // Viewability is the web view's isShown result, sent as the string 'true' or 'false'.
        final boolean viewable = webView.isShown();
        if (!bridge.isDetached()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setViewable: " + viewable);
            bridge.webView.evaluateScript(StringUtils.concat("mraid.setViewable('", viewable ? "true" : "false", "');"));
        }
        // Exposure is 0 for state 5 or for a view that is not shown, and 100 otherwise. Example: a
        // shown 320x50 view at 0,0 sends exposedPercentage 100 with a 320x50 viewport and visible
        // rectangle, and an all-zero occlusion rectangle nested inside the visible rectangle.
        int exposedPercentage = (state == 5 || !viewable) ? 0 : 100;
        if (!bridge.isDetached()) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("exposedPercentage: ").append(exposedPercentage);
            sb.append(", ");
            sb.append("viewport: {");
            sb.append("width: ").append(width);
            sb.append(", ");
            sb.append("height: ").append(height);
            sb.append("}, ");
            sb.append("visibleRectangle: {");
            sb.append("x: ").append(posX);
            sb.append(", ");
            sb.append("y: ").append(posY);
            sb.append(", ");
            sb.append("width: ").append(width);
            sb.append(", ");
            sb.append("height: ").append(height);
            sb.append(", ");
            sb.append("occlusionRectangle: {");
            sb.append("x: ").append(0);
            sb.append(",");
            sb.append("y: ").append(0);
            sb.append(",");
            sb.append("width: ").append(0);
            sb.append(",");
            sb.append("height: ").append(0);
            sb.append("}}");
            sb.append("}");
            String value = sb.toString();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentExposure: value " + value);
            bridge.webView.evaluateScript(new StringBuilder().append("mraid.setExposureChange(").append(value).append(");").toString());
        }
        // Orientation and its lock flag are read from the orientation controller on every update,
        // whatever the state.
        String string = this.dialogManager.getCurrentOrientation();
        boolean locked = this.dialogManager.isOrientationLocked();
        if (!bridge.isDetached()) {
            bridge.webView.evaluateScript(new StringBuilder().append("mraid.setCurrentAppOrientation({orientation:'").append(string).append("',locked:").append(locked).append("});").toString());
        }
    }

    /**
     * Takes every collaborator up front; the two bridges and pendingCheck are not set here and
     * start as null.
     */
    public MraidBridgeHandler(ActivityProvider layoutManager,
                              MraidAdConfig bridgeConfig,
                              BannerStateTracker mraidState,
                              MraidWebViewManager webViewHolder,
                              MraidHost controller,
                              OrientationController dialogManager,
                              BannerCallbacks configHolder
    ) {
        this.layoutManager = layoutManager;
        this.bridgeConfig = bridgeConfig;
        this.mraidState = mraidState;
        this.webViewHolder = webViewHolder;
        this.expandController = controller;
        this.dialogManager = dialogManager;
        this.callbackHolder = configHolder;
    }
}
