/*
 * Runs the native side of MRAID for one ad view. It sets up bridges when their pages report ready,
 * handles expand and close requests from the ad script, and pushes layout facts into the webview
 * as injected mraid.* calls. Two bridges are tracked: defaultBridge for the main webview and
 * expandedBridge for the second webview of an expand with a URL; requests from any other bridge
 * are dropped. Expand and close work is deferred through postTask. Shared state lives in
 * StateController (transitioning, expanded, closeRequested) and MraidWebViewManager (webView,
 * pendingWebView).
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.StringUtil;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.PlacementTypes;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.util.DeviceUtils;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Locale;

public final class MraidBridgeHandler implements BridgeCallback {

    public final MraidAdView host;
    public final MraidConfig config;
    public final StateController state;
    public final MraidWebViewManager webViewHolder;
    public final MraidLayoutManager expandController;
    public final OrientationController orientationProvider;
    public final AdHolder closeController;

    /**
     * Only the bridges held in these two fields are served; expandedBridge is created by doExpand,
     * while defaultBridge and closeArea are not assigned anywhere in this class.
     */
    public MraidBridge defaultBridge;
    public MraidBridge expandedBridge;

    public CloseArea closeArea;

    /**
     * A null bridge also counts as foreign, so callers that check this first need no separate null
     * test.
     */
    public final boolean isOtherBridge(MraidBridge bridge) {
        return bridge == null || (bridge != defaultBridge && bridge != expandedBridge);
    }

    public final void onBridgeReady(MraidBridge bridge) {
        // With a close delay configured, the default bridge waits until closeRequested is set and
        // the expanded bridge until expanded is set. With closeDelay 0, only a null bridge returns
        // here.
        if (bridge == null ||
                (config.closeDelay > 0 &&
                        ((bridge == defaultBridge && !state.closeRequested) ||
                                (bridge == expandedBridge && !state.expanded)))) {
            return;
        }

        if (!state.canShow()) {
            return;
        }

        // Setup runs only for a bridge in state 1, so a ready signal from a bridge in any other
        // state does nothing.
        if (bridge.getState() != 1) {
            return;
        }
        // 1. set PlacementType
        int placementType = config.placementType;
        // Every injection in this class is skipped while the bridge reports isLoading; the rest of
        // the setup still runs.
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Bridge-V2 setPlacementType: ".concat(PlacementTypes.nameOf(placementType)));
            String placementName = "inline";
            // Placement type 2 is what MraidConfig.isInterstitial tests, and any other value is
            // reported to the ad as inline.
            if (placementType == 2) {
                placementName = "interstitial";
            }
            bridge.webView.injectJavaScript(StringUtil.concat("mraid.setPlacementType('", placementName, "');"));
        }
        // 2. set supportedFeature
        bridge.setSupportedFeature(1);
        bridge.setSupportedFeature(2);
        bridge.setSupportedFeature(3);
        bridge.setSupportedFeature(4);
        bridge.setSupportedFeature(5);
        bridge.setSupportedFeature(6);
        // 3. updateMraidLayoutForState
        if (bridge == defaultBridge) {
            // For the default bridge, ordinal 0 lays out for state 2 and ordinal 1 for state 3,
            // both without pushing state (visible false); the controller state is then set to 2
            // for this bridge.
            switch (CampaignUtils.ordinal(config.placementType)) {
                case 0:
                    updateMraidLayoutForState(bridge, 2, false);
                    break;
                case 1:
                    updateMraidLayoutForState(bridge, 3, false);
                    break;
                default:
                    break;
            }
            state.setState(2, bridge);
        } else {
            // The expanded bridge is laid out for state 3 with visible true, so its expand
            // properties are filled in and its state is pushed.
            updateMraidLayoutForState(bridge, 3, true);
        }
        // 4. send ready
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 sendReady: ");
            bridge.webView.injectJavaScript("mraid.fireEvent('ready');");
        }

    }

    /**
     * There are two expand paths. With a URL, a second MraidWebView bound to a new expandedBridge
     * loads the URL inside an ExpandDialog. Without one, the existing webview is moved out of its
     * parent into the dialog. Both paths bring the countdown view to the front, show the dialog
     * and store it on the layout manager.
     */
    public final void doExpand(MraidBridge bridge, boolean hasUrl, String url, Activity activity) {
        orientationProvider.applyOrientation(host.getActivity(), bridge);
        if (hasUrl) {
            // A bridge in state 4 is first laid out for state 2 with state pushed, and its webview
            // is detached from the layout before the dialog is built.
            boolean hasResized = bridge.getState() == 4;
            if (hasResized) {
                updateMraidLayoutForState(bridge, 2, true);
            }
            // Once this field is non-null, expand() rejects further requests with "Cannot expand
            // two webviews".
            expandedBridge = new MraidBridge();
            expandedBridge.controller = this;
            // transitioning makes refreshLayout also lay out the expanded bridge; expanded false
            // holds that bridge's onBridgeReady while a close delay is configured.
            state.transitioning = true;
            state.expanded = false;
            MraidLayoutManager mraidLayoutManager = expandController;
            if (hasResized) {
                // push webview to expandedBridge
                View webview = mraidLayoutManager.webViewManager.webView;
                // A null webview is reported both to the ad script and as an ErrorEvent on the
                // bus, but detach and the dialog setup below still run.
                if (webview == null) {
                    String errorMessage = "Can not expand, webview is null.";
                    bridge.evaluateScript(errorMessage, "expand");
                    ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");
                    mraidLayoutManager.eventBus.post(new ErrorEvent(error));
                } else {
                    ViewGroup parent = (ViewGroup) webview.getParent();
                    if (parent != null) {
                        parent.removeView(webview);
                    }
                }
                mraidLayoutManager.detach();
            }

            ExpandDialog expandDialog = new ExpandDialog(mraidLayoutManager, activity);

            MraidWebViewManager manager = mraidLayoutManager.webViewManager;
            // The pending webview is created lazily and inherits the current webview's touch
            // coordinate listener, so touches in the expanded view are reported to the same
            // listener.
            if (manager.pendingWebView == null) {
                MraidWebView mraidWebView = new MraidWebView(manager.context, true);
                mraidWebView.setHandler(manager.webViewHandler);
                AdWebView anchor = manager.webView;
                if (anchor != null && anchor.touchCoordinateListener != null) {
                    mraidWebView.setTouchCoordinateListener(anchor.touchCoordinateListener);
                }
                manager.pendingWebView = mraidWebView;
            }

            MraidWebView pendingWebView = manager.pendingWebView;
            if (pendingWebView != null) {
                expandedBridge.webView = pendingWebView;
                MraidWebViewManager holder = mraidLayoutManager.webViewManager;
                // Without an activity the failure goes to the banner holder's listener rather than
                // the event bus, and the URL is not loaded.
                if (activity == null) {
                    String errorMessage = "Cannot load two-part expand - no activity found";
                    ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMessage);
                    AdWebViewListener listener = holder.bannerHolder.listener;
                    if (listener != null) {
                        listener.onAdFailed(error);
                    }
                } else {
                    if (holder.pendingWebView == null) {
                        MraidWebView mraidWebView = new MraidWebView(holder.context, true);
                        mraidWebView.setHandler(holder.webViewHandler);
                        AdWebView anchor = holder.webView;
                        if (anchor != null && anchor.touchCoordinateListener != null) {
                            mraidWebView.setTouchCoordinateListener(anchor.touchCoordinateListener);
                        }
                        holder.pendingWebView = mraidWebView;
                    }
                    // The expanded bridge is set as jsBridge and registered as the
                    // MASTMRAIDWebView interface before loadUrl, so the loaded page can already
                    // see that interface.
                    MraidWebView mraidWebView = holder.pendingWebView;
                    mraidWebView.jsBridge = expandedBridge;
                    mraidWebView.addJavascriptInterface(expandedBridge, "MASTMRAIDWebView");
                    mraidWebView.loadUrl(url);
                }
                // A View that still has a parent cannot be added to another, so it is removed
                // first and then added to fill the dialog root.
                if (pendingWebView.getParent() != expandDialog.rootLayout) {
                    if (pendingWebView.getParent() != null) {
                        ((ViewGroup) pendingWebView.getParent()).removeView(pendingWebView);
                    }
                    ((ViewGroup) expandDialog.rootLayout).addView(pendingWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Brought to front after the webview is added, so the countdown stays drawn above
                // it.
                expandDialog.countdownView.bringToFront();
                expandDialog.show();
                mraidLayoutManager.expandDialog = expandDialog;
                return;
            }
            throw new IllegalArgumentException("webView null");
        } else {
            // Without a URL, the existing webview itself is moved into the dialog; a missing
            // activity or webview is posted as an ErrorEvent and no dialog is shown.
            MraidLayoutManager mraidLayoutManager = expandController;
            if (activity == null) {
                String errorMessage = "mraidExpand current activity is null";
                ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMessage);
                mraidLayoutManager.eventBus.post(new ErrorEvent(error));
            } else {
                View webview = mraidLayoutManager.webViewManager.webView;
                if (webview == null) {
                    String errorMessage = "Can not expand, webview is null.";
                    bridge.evaluateScript(errorMessage, "expand");
                    ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");
                    mraidLayoutManager.eventBus.post(new ErrorEvent(error));
                } else {
                    ViewGroup parent = (ViewGroup) webview.getParent();
                    if (parent != null) {
                        parent.removeView(webview);
                    }
                    mraidLayoutManager.detach();
                    ExpandDialog expandDialog = new ExpandDialog(mraidLayoutManager, activity);
                    View anchor = mraidLayoutManager.webViewManager.webView;
                    if (anchor.getParent() != expandDialog.rootLayout) {
                        if (anchor.getParent() != null) {
                            ((ViewGroup) anchor.getParent()).removeView(anchor);
                        }
                        ((ViewGroup) expandDialog.rootLayout).addView(anchor, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    expandDialog.countdownView.bringToFront();
                    expandDialog.show();
                    mraidLayoutManager.expandDialog = expandDialog;
                }
            }
        }
    }

    /**
     * Checks run in order: unknown bridge (silent), interstitial, an existing two-part expand,
     * then a missing activity, with each rejection reported through evaluateScript under the
     * action "expand". The bridge state is then screened and the actual work is queued through
     * postTask, with the activity captured now.
     */
    public final void expand(MraidBridge bridge, String url) {
        // Ignore signal from unknown bridge.
        if (isOtherBridge(bridge)) {
            return;
        }

        if (config.isInterstitial()) {
            String errorMessage = "Cannot expand interstitial";
            bridge.evaluateScript(errorMessage, "expand");
            return;
        } else {
            MraidBridge expandedBridge = this.expandedBridge;
            // Only one expand with a second webview may exist at a time; either a pending webview
            // or an expanded bridge blocks a new one.
            if (webViewHolder.pendingWebView != null || (expandedBridge != null)) {
                String errorMsg = "Cannot expand two webviews";
                bridge.evaluateScript(errorMsg, "expand");
                return;
            }
            Activity activity = host.getActivity();
            if (activity == null) {
                String errorMessage = "Cannot expand, Activity is null";
                bridge.evaluateScript(errorMessage, "expand");
                return;
            }

            boolean hasUrl = !TextUtils.isEmpty(url);

            // Ordinal 0 is allowed only while transitioning and without a URL; ordinal 2 is
            // rejected with a message; ordinal 4 returns without any message; every other ordinal
            // proceeds.
            switch (CampaignUtils.ordinal(bridge.getState())) {
                case 0:
                    if (!state.transitioning || hasUrl) {
                        bridge.evaluateScript("Can not expand while state is loading.", "expand");
                        return;
                    }
                    break;
                case 2:
                    bridge.evaluateScript("Can not expand while state is expanded.", "expand");
                    return;
                case 4:
                    return;
                default:
                    break;
            }
            postTask(() -> doExpand(bridge, hasUrl, url, activity));
        }
    }

    public final void close(MraidBridge bridge) {
        if (isOtherBridge(bridge)) {
            return;
        }
        // An interstitial closes by notifying the close listener and restoring orientation,
        // without looking at the bridge state.
        if (config.isInterstitial()) {
            ChainedCloseListener closeListener = closeController.closeListener;
            if (closeListener != null) {
                closeListener.onClose();
            }
            orientationProvider.restoreOrientation();
            return;
        }

        // Ordinal 1 does nothing, ordinal 2 queues a ViewCloseTask, ordinal 3 queues a
        // StateResetTask for this bridge, and any other ordinal is only logged.
        switch (CampaignUtils.ordinal(bridge.getState())) {
            case 1:
                break;
            case 2:
                postTask(new ViewCloseTask(this));
                break;
            case 3:
                postTask(new StateResetTask(this, bridge));
                break;
            default:
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "MraidBridgeHandler  mraidClose bridge.getState() is unknown");
                break;
        }
    }

    public final void refreshLayout() {
        switch (CampaignUtils.ordinal(config.placementType)) {
            case 0:
                // While an expand is in flight, the expanded bridge is refreshed without a state
                // push, and the default bridge is then refreshed with its state pushed.
                if (state.transitioning) {
                    updateMraidLayoutForState(expandedBridge, 3, false);
                }
                updateMraidLayoutForState(defaultBridge, 3, true);
                break;
            case 1:
                // The explicit null check stops applyOrientation from receiving a null bridge;
                // updateMraidLayoutForState would tolerate it on its own.
                if (defaultBridge == null) {
                    break;
                }
                updateMraidLayoutForState(defaultBridge, 3, true);
                orientationProvider.applyOrientation(host.getActivity(), defaultBridge);
                break;
            default:
                break;
        }
    }

    /**
     * Post a {@link Runnable} through the executor hub
     *
     * @param runnable {@link Runnable} to be posted
     */
    public final void postTask(Runnable runnable) {
        // A null runnable is dropped; anything else is wrapped in a UiThreadRunnable bound to this
        // handler before ExecutorHub runs it.
        if (runnable == null) {
            return;
        }
        ExecutorHub.INSTANCE.execute(new UiThreadRunnable(this, runnable));
    }

    /**
     * Update the MRAID layout based on the view state
     *
     * @param bridge  target Bridge
     * @param state   the view state to lay out for
     * @param visible whether the expand properties and the state are pushed as well
     */
    public final void updateMraidLayoutForState(MraidBridge bridge, int state, boolean visible) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " updateMRAIDLayoutForState: " + visible);
        if (bridge == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  Bridge is null");
            return;
        }

        // The expanded bridge is measured against the pending webview and every other bridge
        // against the main webview; without that view nothing is injected.
        View targetView = (bridge == expandedBridge) ? webViewHolder.pendingWebView : webViewHolder.webView;
        if (targetView == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  WebView is null");
            return;
        }

        // Max size starts from the system display metrics and screen size from DeviceUtils, both
        // converted to dp.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int screenWidthDp = Utils.pxToDp(DeviceUtils.getScreenWidth());
        int screenHeightDp = Utils.pxToDp(DeviceUtils.getScreenHeight());

        int maxWidth = Utils.pxToDp(metrics.widthPixels);
        int maxHeight = Utils.pxToDp(metrics.heightPixels);

        if (config.isInterstitial()) {
            Activity activity = host.getActivity();
            if (activity != null) {
                int[] activitySize = DeviceUtils.getActivitySize(activity);
                // Both activity dimensions must be positive; for example, an activity size of {0,
                // 1920} fails the check and the display-based values stay.
                if (activitySize[0] > 0 && activitySize[1] > 0) {
                    maxWidth = Utils.pxToDp(activitySize[0]);
                    maxHeight = Utils.pxToDp(activitySize[1]);
                    screenWidthDp = maxWidth;
                    screenHeightDp = maxHeight;
                }
            }
        }

        // Host size
        float hostWidth = host.getWidth();
        float hostHeight = host.getHeight();
        int width = Utils.pxToDp(hostWidth);
        int height = Utils.pxToDp(hostHeight);
        int[] hostLocation = new int[2];
        host.getLocationOnScreen(hostLocation);
        int defaultPosX = Utils.pxToDp(hostLocation[0]);
        int defaultPosY = Utils.pxToDp(hostLocation[1]);

        // Target web view size
        float targetWidth = targetView.getWidth();
        float targetHeight = targetView.getHeight();
        int currentWidth = Utils.pxToDp(targetWidth);
        int currentHeight = Utils.pxToDp(targetHeight);
        int[] targetLocation = new int[2];
        targetView.getLocationOnScreen(targetLocation);
        int currentPosX = Utils.pxToDp(targetLocation[0]);
        int currentPosY = Utils.pxToDp(targetLocation[1]);

        // reset value
        switch (CampaignUtils.ordinal(state)) {
            case 1:
                currentWidth = width;
                currentHeight = height;
                currentPosX = defaultPosX;
                currentPosY = defaultPosY;
                break;
            case 2:
                currentWidth = maxWidth;
                currentHeight = maxHeight;
                currentPosX = 0;
                currentPosY = 0;
                break;
        }

        // An interstitial reports full screen for default, max and current size, with default
        // position (0,0); the current x and y remain whatever was computed above.
        if (config.isInterstitial()) {
            width = screenWidthDp;
            height = screenHeightDp;
            maxWidth = screenWidthDp;
            maxHeight = screenHeightDp;
            currentWidth = screenWidthDp;
            currentHeight = screenHeightDp;
            defaultPosX = 0;
            defaultPosY = 0;
        }
        // Screen size
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setScreenSize: width:" + screenWidthDp + ",height:" + screenHeightDp);
            bridge.webView.injectJavaScript("mraid.setScreenSize({width:" + screenWidthDp + ",height:" + screenHeightDp + "});");
        }
        // Max size
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setMaxSize: width:" + maxWidth + ",height:" + maxHeight);
            bridge.webView.injectJavaScript("mraid.setMaxSize({width:" + maxWidth + ",height:" + maxHeight + "});");
        }
        // Default position
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setDefaultPosition: width:" + width + ",height:" + height);
            bridge.webView.injectJavaScript("mraid.setDefaultPosition({x:" + defaultPosX + ",y:" + defaultPosY + ",width:" + width + ",height:" + height + "});");
        }
        // Expand properties
        if (visible && state == 3) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getExpandProperties: " + bridge.expandProperties);
            ExpandProperties properties = bridge.expandProperties;
            if (properties.width <= 0 || properties.height <= 0) {
                properties.width = currentWidth;
                properties.height = currentHeight;
            }

            if (!bridge.isLoading()) {
                bridge.expandProperties = properties;
                String expand = properties.toString();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setExpandProperties: " + expand);
                bridge.webView.injectJavaScript("mraid.setExpandProperties(" + expand + ");");
            }
        }
        // state
        if (visible) {
            this.state.setState(state, bridge);
        }

        // Current position
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentPosition: width:" + currentWidth + ",height:" + currentHeight + ", x:" + currentPosX + ",y:" + currentPosY);
            bridge.webView.injectJavaScript("mraid.setCurrentPosition({x:" + currentPosX + ",y:" + currentPosY + ",width:" + currentWidth + ",height:" + currentHeight + "});");
        }
        // Viewable state
        boolean isViewable = targetView.isShown();
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setViewable: " + isViewable);
            bridge.webView.injectJavaScript(StringUtil.concat("mraid.setViewable('", (isViewable) ? "true" : "false", "');"));
        }

        // Value can be 0 thru 100.
        int adContentVisiblePercentage = ((state == 5) || !isViewable) ? 0 : 100;

        // The coordinates(x,y) represent the top-left corner of the rectangle,
        // relative to screen coordinates with the origin(0,0) at the top-left
        // corner of the screen.
        String exposure = String.format(Locale.US,
                "{exposedPercentage: %d, " +
                        "viewport: {width: %d, height: %d}, " +
                        "visibleRectangle: {x: %d, y: %d, width: %d, height: %d, occlusionRectangle: {x: 0,y: 0,width: 0,height: 0}}}",
                adContentVisiblePercentage, currentWidth, currentHeight, currentPosX, currentPosY, currentWidth, currentHeight);
        if (!bridge.isLoading()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentExposure: value " + exposure);
            bridge.webView.injectJavaScript("mraid.setExposureChange(" + exposure + ");");
        }

        // Current app orientation
        String orientation = orientationProvider.getCurrentOrientation();
        boolean isLocked = orientationProvider.isOrientationLocked();
        if (!bridge.isLoading()) {
            bridge.webView.injectJavaScript("mraid.setCurrentAppOrientation({orientation:'" + orientation + "',locked:" + isLocked + "});");
        }
    }

    public MraidBridgeHandler(MraidAdView host, MraidConfig config, StateController state, MraidWebViewManager webViewHolder, MraidLayoutManager expandController, OrientationController orientationProvider, AdHolder closeController) {
        this.host = host;
        this.config = config;
        this.state = state;
        this.webViewHolder = webViewHolder;
        this.expandController = expandController;
        this.orientationProvider = orientationProvider;
        this.closeController = closeController;
    }

    /**
     * These four methods pass straight through: runTask to postTask, doStateTransition and
     * updateCurrentPosition to the same full layout pass, and handleClose to close, so all filters
     * above apply to them too.
     */
    public final void runTask(Runnable runnable) {
        postTask(runnable);
    }

    public final void doStateTransition(MraidBridge bridge, int state, boolean visible) {
        updateMraidLayoutForState(bridge, state, visible);
    }

    public final void handleClose(MraidBridge bridge) {
        close(bridge);
    }

    public final void updateCurrentPosition(MraidBridge bridge, int state, boolean visible) {
        updateMraidLayoutForState(bridge, state, visible);
    }
}
