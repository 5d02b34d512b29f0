/*
 * MraidAdView is an Android ViewGroup that hosts an MRAID ad WebView and routes bridge events to
 * the right helper. The constructor builds one MraidConfig and one AdHolder and hands both to the
 * StateController, MraidWebViewManager, MraidLayoutManager, OrientationController and
 * MraidBridgeHandler, so all of them read and write the same settings and listener slots.
 * loadContent and show call prepareWebView, which creates the WebView once and starts a fresh
 * MraidBridge session. Events arrive through post or dispatch and are sorted by type code in
 * dispatchCommand. Visibility changes, pause and resume move the default and expanded bridges
 * between states, and destroy tears down dialogs, views and WebViews and then drops every
 * listener.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.ScriptBuilder;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerPageListener;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidUtils;
import com.vallania.sdk.base.common.mraid.PlacementTypes;
import com.vallania.sdk.base.common.mraid.v2.event.BrowserStateEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ClickEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.mraid.v2.event.MraidEvent;
import com.vallania.sdk.base.common.mraid.v2.event.OpenBrowserEvent;
import com.vallania.sdk.base.common.mraid.v2.event.PageFinishedEvent;
import com.vallania.sdk.base.common.mraid.v2.event.RenderProcessGoneEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ResourceRequestEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ShowEvent;
import com.vallania.sdk.base.common.mraid.v2.event.UrlLoadingEvent;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.ComponentError;

import java.lang.ref.WeakReference;

public class MraidAdView extends ViewGroup implements AdWebViewController {

    /**
     * Built last in the constructor from this view and the StateController; prepareWebView
     * attaches it as the bridgeListener of each new session.
     */
    public final BridgeListener messageHandler;
    /**
     * Shared StateController: its transitioning flag chooses between the pending and the main
     * WebView for URL handling, and its shown flag backs wasShown.
     */
    public final StateController bridgeManager;
    public final MraidConfig config;
    public final MraidWebViewManager webViewManager;
    public final MraidLayoutManager layoutManager;
    /**
     * Holds defaultBridge and expandedBridge; close, show, visibility and lifecycle transitions
     * for both bridges all go through this handler.
     */
    public final MraidBridgeHandler stateController;
    public final OrientationController orientationManager;
    /**
     * Replaced by a new MraidBridge on every prepareWebView call and null before the first one,
     * which is why canShow, getRequestedOrientation and dispatch code 9 check it for null.
     */
    public MraidBridge currentSession;
    /**
     * Created and registered on each attach to a window; it is unregistered on detach and again in
     * destroy.
     */
    public ExpandableWebView configWatcher;
    /**
     * Weak cache of the host Activity so the view never keeps it alive; the constructor seeds it,
     * getActivity refreshes it and destroy clears it.
     */
    public WeakReference activityRef = new WeakReference<>(null);
    /**
     * Stays false until an inline view is first actually on screen; until then, hiding the view
     * does not move the bridges to state 5.
     */
    public boolean hasBeenShown = false;
    /**
     * One holder shared with every helper, so a listener set here reaches all of them; destroy
     * nulls both slots.
     */
    public final AdHolder listeners;

    /**
     * Hands a click URL to the WebView client and notifies the listener through onUrlChanged only
     * if no WebView or ad response exists, or if shouldOverrideUrlLoading returns true.
     */
    public final void handleOpenUrl(MraidEvent event) {
        ClickEvent clickEvent = (ClickEvent) event;
        // While a transition is running, the pending WebView gets the click, because that is the
        // one showing the expanded content.
        MraidWebView targetWebView = bridgeManager.transitioning ? webViewManager.pendingWebView
                : webViewManager.webView;
        // The || chain short-circuits, so shouldOverrideUrlLoading runs only when both the WebView
        // and the ad response are non-null; a false return ends the method without notifying
        // anyone.
        if (targetWebView == null
                || config.adResponse == null
                || targetWebView
                .getWebViewClient()
                .shouldOverrideUrlLoading(
                        targetWebView,
                        clickEvent.url,
                        config.adResponse,
                        bridgeManager.isInteractive())) {
            AdWebViewListener webViewListener = listeners.listener;
            if (webViewListener != null) webViewListener.onUrlChanged(clickEvent.url);
        }
    }

    /**
     * Any failure, including a wrong event type in the cast, is swallowed, so a bad event simply
     * does nothing.
     */
    public final void handleLoadUrl(MraidEvent event) {
        try {
            UrlLoadingEvent urlEvent = (UrlLoadingEvent) event;
            // During a transition, URLs for which MraidUtils.isSafeUrl returns false load inside
            // the pending WebView. Every other case opens a browser task with the flag false,
            // while dispatch code 7 uses true.
            if (bridgeManager.transitioning && !MraidUtils.isSafeUrl(urlEvent.url)) {
                WebView pendingWebView = webViewManager.pendingWebView;
                if (null != pendingWebView) {
                    pendingWebView.loadUrl(urlEvent.url);
                }
                return;
            }
            MraidBridgeHandler bridgeHandler = this.stateController;
            bridgeHandler.runTask(new OpenBrowserTask(bridgeHandler, false, urlEvent.url));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sorts events by the code that CampaignUtils.toCode gives for event.type(); codes outside 0
     * to 13 do nothing. Each case casts the event to the type it expects, and the outer catch
     * swallows any exception, so the callers post and dispatch never see a failure.
     */
    public final void dispatchCommand(MraidEvent event) {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidAdView dispatchCommand: " + event);
            switch (CampaignUtils.toCode(event.type())) {
                case 0:
                    try {
                        PageFinishedEvent pageFinishedEvent = (PageFinishedEvent) event;
                        StateController pageStateController = this.bridgeManager;
                        String pageUrl = pageFinishedEvent.url;
                        // The finished flag is set before the listener hears onPageFinished; the
                        // state update runs later on the main thread with the event's animated
                        // flag.
                        pageStateController.flags.setFinished(true);
                        AdWebViewListener pageListener = pageStateController.callbacks.listener;
                        if (pageListener != null) {
                            pageListener.onPageFinished(pageUrl);
                        }
                        ExecutorHub.mainExecutor.runOnMain(new StateUpdateTask(this, pageFinishedEvent.animated));
                    } catch (Throwable ignored) {
                    }
                    break;
                case 1:
                    handleWebViewError(event);
                    break;
                case 2: {
                    MraidBridgeHandler closeHandler = this.stateController;
                    // only inline placements react to a close command here
                    if (closeHandler.config.placementType == 1) {
                        // With no default bridge the close is dropped. A default bridge already in
                        // state 3 is closed alone; otherwise any expanded bridge is moved to state
                        // 3 and closed, and orientation is restored in both of those paths except
                        // the early returns.
                        MraidBridge bridge = closeHandler.defaultBridge;
                        if (bridge == null) {
                            return;
                        }
                        if (bridge.getState() == 3) {
                            closeHandler.handleClose(closeHandler.defaultBridge);
                            return;
                        }
                        MraidBridge expanded = closeHandler.expandedBridge;
                        if (expanded != null) {
                            closeHandler.state.setState(3, expanded);
                            closeHandler.handleClose(closeHandler.expandedBridge);
                        }
                        closeHandler.orientationProvider.restoreOrientation();
                    }
                    break;
                }
                case 3: {
                    MraidBridgeHandler expandHandler = this.stateController;
                    MraidBridge bridge = expandHandler.defaultBridge;
                    if (bridge != null) {
                        // Re-sends the default bridge its current state, which refreshes the ad's
                        // view of its own state without changing it.
                        expandHandler.doStateTransition(bridge, bridge.getState(), false);
                    }
                    break;
                }
                case 4: {
                    MraidBridgeHandler hideHandler = this.stateController;
                    MraidBridge bridge = hideHandler.defaultBridge;
                    // Closes the default bridge only when it is in state 4; in any other state
                    // this code is ignored.
                    if (bridge != null && bridge.getState() == 4) {
                        hideHandler.handleClose(hideHandler.defaultBridge);
                    }
                    break;
                }
                case 5:
                    // Error events are delivered on the main thread, not on the caller's thread.
                    ExecutorHub.mainExecutor.runOnMain(new ErrorEventTask(this, event));
                    break;
                case 6:
                    int state = ((BrowserStateEvent) event).state;
                    if (state == 1) {
                        listeners.getClass();
                    } else if (state == 2) {
                        listeners.getClass();
                    }
                    break;
                case 7:
                    OpenBrowserEvent openBrowserEvent = (OpenBrowserEvent) event;
                    MraidBridgeHandler browserHandler = this.stateController;
                    // Same OpenBrowserTask as handleLoadUrl, but with the flag true.
                    browserHandler.runTask(new OpenBrowserTask(browserHandler, true, openBrowserEvent.url));
                    break;
                case 8:
                    handleOpenUrl(event);
                    break;
                case 9:
                    // The layout is refreshed first, and the layout manager opens only once a
                    // session exists, using the transitioning flag and that session's state.
                    this.stateController.refreshLayout();
                    if (currentSession != null) {
                        layoutManager.open(getContext(), bridgeManager.transitioning, currentSession.getState());
                    }
                    break;
                case 10:
                    ShowEvent showEvent = (ShowEvent) event;
                    MraidBridgeHandler bridgeHandler = this.stateController;
                    MraidBridge showSession = showEvent.bridge;
                    MraidBridge defaultBridge = bridgeHandler.defaultBridge;
                    // Only the bridge that is the very same object as the event's bridge is
                    // refreshed. The default bridge is checked first and the break stops the
                    // expanded check, so at most one bridge moves per event.
                    if (defaultBridge != null && defaultBridge == showSession) {
                        bridgeHandler.doStateTransition(defaultBridge, defaultBridge.getState(), false);
                        break;
                    }
                    MraidBridge expandedBridge = bridgeHandler.expandedBridge;
                    if (expandedBridge != null && expandedBridge == showSession) {
                        bridgeHandler.doStateTransition(expandedBridge, expandedBridge.getState(), false);
                    }
                    break;
                case 11:
                    ResourceRequestEvent requestEvent = (ResourceRequestEvent) event;
                    if (requestEvent.resource != null) {
                        // The shared listener must be a BannerPageListener here; any other type
                        // makes the cast throw, and the outer catch then ends the dispatch
                        // silently.
                        BannerPageListener bannerPageListener = (BannerPageListener) listeners.listener;
                        if (bannerPageListener != null) {
                            bannerPageListener.onResourceAvailable();
                        }
                    } else {
                        BannerPageListener bannerPageListener = (BannerPageListener) listeners.listener;
                        if (bannerPageListener != null) {
                            bannerPageListener.onResourceMissing();
                        }
                    }
                    break;
                case 12:
                    // Same main-thread state update as page finish, but always without animation.
                    ExecutorHub.mainExecutor.runOnMain(new StateUpdateTask(this, false));
                    break;
                case 13:
                    handleLoadUrl(event);
                    break;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Reports WebView failures. The first switch on the toCode value handles codes 0 to 2 by
     * building a log message, code 3 as a load timeout and code 4 through StateController.onError;
     * the second switch then passes codes 0, 1 and 2 to onRecordEvent, onReportEvent and
     * onJsError. Any exception, including a failed cast, ends the method quietly.
     */
    public final void handleWebViewError(MraidEvent idx) {
        try {
            RenderProcessGoneEvent event = (RenderProcessGoneEvent) idx;
            switch (CampaignUtils.toCode(event.rendererPriority)) {
                case 0:
                case 1:
                case 2:
                    // When SdkUtil.isInvalidUrl accepts the event's tag for this ad, the error is
                    // dropped completely: no log, no report and no listener call.
                    if (SdkUtil.isInvalidUrl(event.tag, this.config.rewarded)) {
                        return;
                    }
                    StringBuilder sb = new StringBuilder();
                    String prefix;
                    // The prefix is chosen by the raw rendererPriority, not the toCode value; raw
                    // values outside 1 to 6 throw, and the catch then ends the method before any
                    // listener is called.
                    switch (event.rendererPriority) {
                        case 1:
                            prefix = "webViewReceivedError";
                            break;
                        case 2:
                            prefix = "webViewReceivedHttpError";
                            break;
                        case 3:
                            prefix = "webViewReceivedSslError";
                            break;
                        case 4:
                            prefix = "webViewTimeout";
                            break;
                        case 5:
                            prefix = "renderProcessGoneError";
                            break;
                        case 6:
                            prefix = "renderError";
                            break;
                        default:
                            throw null;
                    }
                    // For example, prefix webViewReceivedError, exitCode 404 and reason Not Found
                    // give "webViewReceivedError :404 Description:Not Found".
                    String reason =
                            sb
                                    .append(prefix)
                                    .append(" :")
                                    .append(event.exitCode)
                                    .append(" Description:")
                                    .append(event.reason)
                                    .toString();
                    listeners.getClass();
                    VallaniaLog.log(
                            VallaniaLog.AdLogEvent.CUSTOM,
                            "MraidEventDispatcher: Error, msg: " + reason);
                    // Only crashed errors can become an ErrorEvent, and only when the server
                    // settings set webviewError to 1; the event is posted to the main thread.
                    if (event.didCrash) {
                        boolean reportErrors = SettingsHolder.instance.response.webviewError == 1;
                        if (reportErrors) {
                            String errMsg = reason;
                            ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, errMsg);
                            ExecutorHub.mainExecutor.runOnMain(new ErrorEventTask(this, new ErrorEvent(error)));
                        }
                    }
                    break;
                case 3:
                    // Codes 3 and 4 return here, so they never reach the listener switch below.
                    ComponentError error = new ComponentError(ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT);
                    ExecutorHub.mainExecutor.runOnMain(new ErrorEventTask(this, new ErrorEvent(error)));
                    return;
                case 4:
                    StateController bridgeManager = this.bridgeManager;
                    bridgeManager.onError(null, event.detail, true);
                    return;
                default:
                    break;
            }
            // Reached only after the break for codes 0 to 2 or for a code the first switch does
            // not handle; the second case set maps each of codes 0, 1 and 2 to one listener
            // callback.
            int i = CampaignUtils.toCode(event.rendererPriority);
            switch (i) {
                case 0:
                    AdHolder listeners = this.listeners;
                    boolean reportEvent = event.didCrash;
                    String errorDescription = event.reason;
                    int errorData = event.exitCode;
                    String errorUrl = event.tag;
                    AdWebViewListener webViewListener = listeners.listener;
                    if (null != webViewListener) {
                        webViewListener.onRecordEvent(reportEvent, errorDescription, errorUrl, errorData);
                    }
                    break;
                case 1:
                    AdHolder listeners2 = this.listeners;
                    boolean reportEvent2 = event.didCrash;
                    String errorDescription2 = event.reason;
                    int errorData2 = event.exitCode;
                    String errorUrl2 = event.tag;
                    AdWebViewListener webViewListener2 = listeners2.listener;
                    if (null != webViewListener2) {
                        // Same fields as onRecordEvent, but sent to onReportEvent.
                        webViewListener2.onReportEvent(reportEvent2, errorDescription2, errorUrl2, errorData2);
                    }
                    break;
                case 2:
                    AdHolder listeners3 = this.listeners;
                    int reportEvent3 = event.exitCode;
                    String errorDescription3 = event.reason;
                    String errorData3 = event.tag;
                    AdWebViewListener webViewListener3 = listeners3.listener;
                    if (null != webViewListener3) {
                        // The JS error callback takes the exit code first and the tag last, and
                        // has no crash flag.
                        webViewListener3.onJsError(reportEvent3, errorDescription3, errorData3);
                    }
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void setAdWebViewListener(AdWebViewListener listener) {
        // Stored in the shared holder, so the state, WebView and bridge helpers all call the new
        // listener at once.
        this.listeners.listener = listener;
    }

    public void setListener(CloseListener listener) {
        // Replaces any earlier close listener with a wrapper tied to this view; destroy nulls it.
        this.listeners.closeListener = new ChainedCloseListener(this, listener);
    }

    public void setFeatureSupportHandler(FeatureSupportHandler handler) {
        this.listeners.getClass();
    }

    public void setInternalBrowserListener(InternalBrowserListener listener) {
        this.listeners.getClass();
    }

    public void setLogListener(LogListener listener) {
        this.listeners.getClass();
    }

    /**
     * prepareWebView runs first, so a WebView and a new session exist before loading. The base URL
     * from the settings is rewritten by SdkUtil.handleAdUrl using the ad's getOrt() when an ad
     * response exists and is used unchanged otherwise. The page then loads with baseTpl as its
     * content.
     */
    public final void loadContent(String baseTpl) {
        prepareWebView();
        String baseUrl1 = SettingsHolder.instance.getWebViewBaseUrl();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("    >> [MraidAdView] webview_base_url=", baseUrl1));
        AdResponse adResponse = config.adResponse;
        String baseUrl2 =
                adResponse != null
                        ? SdkUtil.handleAdUrl(
                        AppContextHolder.get().getContext(), baseUrl1, adResponse.getOrt(), adResponse)
                        : baseUrl1;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("    >> [MraidAdView] loadPage baseUrl=", baseUrl2));
        webViewManager.loadPage(baseUrl2, baseTpl, currentSession);
    }

    /**
     * The WebView is created only once per manager, but every call builds a new MraidBridge that
     * replaces currentSession and the handler's defaultBridge. The old session is no longer
     * tracked here.
     */
    public final void prepareWebView() {
        MraidWebViewManager manager = this.webViewManager;
        if (manager.webView == null) {
            MraidWebView createdWebView = new MraidWebView(manager.context, false);
            createdWebView.setHandler(manager.webViewHandler);
            manager.webView = createdWebView;
        }
        layoutManager.prepare();
        MraidWebView hostWebView = this.webViewManager.webView;
        if (hostWebView == null) {
            return;
        }
        // The controller, listener, config and WebView are all set on the bridge before isLoading
        // is checked and before any script runs, so the bridge is fully wired even when the script
        // is skipped.
        MraidBridge mraidBridge = new MraidBridge();
        currentSession = mraidBridge;
        mraidBridge.controller = stateController;
        stateController.defaultBridge = mraidBridge;
        mraidBridge.bridgeListener = this.messageHandler;
        MraidBridge mraidBridge2 = currentSession;
        MraidConfig adConfig = config;
        mraidBridge2.adConfig = adConfig;
        mraidBridge2.webView = hostWebView;
        int placementType = adConfig.placementType;
        // A bridge that reports isLoading gets no placement script in this call.
        if (mraidBridge2.isLoading()) {
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setPlacementType: " + PlacementTypes.toName(placementType));
        // Only placementType 2 maps to interstitial; every other value, 1 included, sends inline.
        String placement = placementType == 2
                ? "interstitial"
                : "inline";
        String placementJs = ScriptBuilder.build("mraid.setPlacementType('", placement, "');");
        mraidBridge2.webView.evaluateScript(placementJs);
    }

    /**
     * While expanded, the ad container is returned. Otherwise a full-size (-1, -1) FrameLayout,
     * centered horizontally, is built around contentView on first use and reused; destroy nulls
     * it, so the next call builds a new one.
     */
    @Override
    public View getAdView() {
        MraidLayoutManager mraidBridge = layoutManager;
        if (mraidBridge.isExpanded()) {
            return mraidBridge.adContainer;
        }
        if (mraidBridge.wrapper == null) {
            mraidBridge.wrapper = new FrameLayout(mraidBridge.context);
            FrameLayout.LayoutParams wrapperLP = new FrameLayout.LayoutParams(-1, -1);
            wrapperLP.gravity = Gravity.CENTER_HORIZONTAL;
            mraidBridge.wrapper.addView(mraidBridge.contentView, wrapperLP);
        }
        return mraidBridge.wrapper;
    }

    /**
     * Same WebView as getWebView; both return null until prepareWebView has created it.
     */
    public View getOmRegisterView() {
        return webViewManager.webView;
    }

    @Override
    public WebView getWebView() {
        return webViewManager.webView;
    }

    /**
     * With closeDelay 0 this defers to StateController.canShow alone. Otherwise a session must
     * also exist and be in state 2: for example, closeDelay 5, canShow true and session state 1
     * give false.
     */
    public final boolean canShow() {
        StateController bridgeManager = this.bridgeManager;
        MraidBridge currentSession = this.currentSession;
        boolean canShow;
        if (bridgeManager.adConfig.closeDelay == 0) {
            canShow = bridgeManager.canShow();
        } else if (currentSession == null) {
            canShow = false;
        } else {
            boolean isVisible = bridgeManager.canShow();
            canShow = isVisible && currentSession.getState() == 2;
        }
        return canShow;
    }

    public final boolean wasShown() {
        // Set by resume and never reset in this class, so pause leaves it true.
        return bridgeManager.shown;
    }

    /**
     * With no session this returns -1. A forceOrientation of 1 returns 1, 2 returns 0, and any
     * other value also returns -1.
     */
    @Override
    public int getRequestedOrientation() {
        OrientationController orientationManager = this.orientationManager;
        MraidBridge session = this.currentSession;
        orientationManager.getClass();
        if (session != null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getOrientationProperties: " + session.orientationProperties);
            int orientation = session.orientationProperties.forceOrientation;
            if (orientation == 1) {
                return 1;
            }
            if (orientation == 2) {
                return 0;
            }
        }
        return -1;
    }

    public void setShowCloseButton(boolean idx) {
        this.config.getClass();
    }

    public void setCloseButtonDelay(int idx) {
        // The delay is written to config.expandCount, which the shared config passes to every
        // helper.
        this.config.expandCount = idx;
    }

    public void setCloseButtonCustomDrawable(Drawable idx) {
        this.config.closeButtonImage = idx;
    }

    public void setUseInternalBrowser(boolean idx) {
        // The flag is written to config.closeVisible.
        this.config.closeVisible = idx;
    }

    public void setLogLevel(LogLevel idx) {
        this.config.getClass();
    }

    public void setZone(String idx) {
        this.config.getClass();
    }

    public void setTest(boolean idx) {
        this.config.getClass();
    }

    public void setUpdateInterval(int idx) {
        this.config.getClass();
    }

    /**
     * Marks the ad shown before anything else, resumes the WebViews, then moves each existing
     * bridge to state 2, the same state a visible inline view sets.
     */
    @Override
    public final void resume() {
        bridgeManager.shown = true;
        this.orientationManager.getClass();
        this.webViewManager.resume();
        MraidBridgeHandler stateController = this.stateController;
        MraidBridge defaultbr = stateController.defaultBridge;
        if (defaultbr != null) {
            stateController.doStateTransition(defaultbr, 2, false);
        }
        MraidBridge exbr = stateController.expandedBridge;
        if (exbr != null) {
            stateController.doStateTransition(exbr, 2, false);
        }
    }

    /**
     * Mirrors resume with state 5 but leaves the shown flag set.
     */
    @Override
    public final void pause() {
        this.orientationManager.getClass();
        this.webViewManager.pause();
        MraidBridgeHandler stateController = this.stateController;
        MraidBridge defaultbr = stateController.defaultBridge;
        if (defaultbr != null) {
            stateController.doStateTransition(defaultbr, 5, false);
        }
        MraidBridge exbr = stateController.expandedBridge;
        if (exbr != null) {
            stateController.doStateTransition(exbr, 5, false);
        }
    }

    /**
     * For interstitials the session is set to state 5 before anything is closed. Teardown then
     * goes in order: stop config callbacks, close the default bridge, dismiss dialogs and detach
     * views, destroy the WebViews, cancel the load timeout, restore orientation, and last drop the
     * Activity and listeners so nothing calls out after teardown. refresh and loadAd also end up
     * here.
     */
    @Override
    public final void destroy() {
        if (config.isInterstitial()) {
            bridgeManager.setState(5, this.currentSession);
        }
        if (configWatcher != null) {
            configWatcher.unregister();
        }
        MraidBridgeHandler stateController = this.stateController;
        stateController.handleClose(stateController.defaultBridge);
        MraidLayoutManager mraidLayoutManager = this.layoutManager;
        ExpandDialog expandDialog = mraidLayoutManager.expandDialog;
        if (null != expandDialog) {
            try {
                // After the expand dialog is dismissed, the pending WebView is taken out of its
                // root layout so it no longer has that parent. Any failure is ignored, and the
                // field is still cleared only when no step threw.
                expandDialog.dismiss();
                MraidWebView webView = mraidLayoutManager.viewHolder.pendingWebView;
                if (null != webView) {
                    expandDialog.rootLayout.removeView(webView);
                }
                mraidLayoutManager.expandDialog = null;
            } catch (Throwable ignored) {
            }
        }
        mraidLayoutManager.setLayoutEnabled(false);
        mraidLayoutManager.removeViews();
        mraidLayoutManager.releaseResources();
        // A failure to dismiss the internal browser dialog is only logged, so the rest of the
        // teardown continues.
        Dialog dialog = mraidLayoutManager.dialog;
        if (null != dialog) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception exception) {
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("MraidLayoutManager: closeInternalBrowser error: ", exception));
            }
        }
        try {
            if (null != mraidLayoutManager.adContainer) {
                mraidLayoutManager.adContainer.removeAllViews();
                mraidLayoutManager.adContainer = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (null != mraidLayoutManager.wrapper) {
                mraidLayoutManager.wrapper.removeAllViews();
                mraidLayoutManager.wrapper = null;
            }
        } catch (Throwable throwable) {
            // Unlike the container step above, a failure while clearing the wrapper is thrown
            // again as a RuntimeException and stops the rest of destroy.
            throw new RuntimeException(throwable);
        }
        mraidLayoutManager.expandFlag = false;
        MraidWebViewManager webViewManager = this.webViewManager;
        webViewManager.destroyPendingWebView();
        webViewManager.freezeWebView();
        // Removes any pending load-timeout callback so it cannot fire on a destroyed WebView.
        ExecutorHub.mainExecutor.mainHandler.removeCallbacks(webViewManager.loadTimeoutTask);
        this.orientationManager.getClass();
        this.orientationManager.restoreOrientation();
        this.activityRef.clear();
        this.listeners.listener = null;
        this.listeners.closeListener = null;
    }

    /**
     * The WebView fills this view's bounds only while contentView is its parent. After a bounds
     * change, or whenever the WebView lacks focus, the default bridge is re-sent its current
     * state; for example a 320 by 50 layout gives the WebView (0, 0, 320, 50).
     */
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        MraidLayoutManager mraidLayoutManager = this.layoutManager;
        View view = mraidLayoutManager.viewHolder.webView;
        if (view != null && view.getParent() == mraidLayoutManager.contentView) {
            view.layout(0, 0, right - left, bottom - top);
        }
        MraidBridgeHandler stateController = this.stateController;
        if (stateController.defaultBridge == null) {
            return;
        }
        View view2 = stateController.webViewHolder.webView;
        if (view2 == null) {
            return;
        }
        if (changed || !view2.hasFocus()) {
            MraidBridge mraidBridge = stateController.defaultBridge;
            stateController.doStateTransition(mraidBridge, mraidBridge.getState(), false);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with the same specs this view received.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        VallaniaLog.log(
                VallaniaLog.AdLogEvent.CUSTOM, "MraidAdView onVisibilityChanged visibility=" + visibility + "   " + hashCode());
        super.onVisibilityChanged(changedView, visibility);
        // Only placementType 1 reacts to visibility. Becoming visible counts only when isShown()
        // is also true, meaning every ancestor is visible too; that sets hasBeenShown and moves
        // both bridges to state 2. Later invisibility moves them to state 5.
        if (config.placementType == 1) {
            if (visibility == View.VISIBLE) {
                if (isShown()) {
                    hasBeenShown = true;
                    MraidBridgeHandler stateController = this.stateController;
                    MraidBridge defaultbr = stateController.defaultBridge;
                    if (defaultbr != null) {
                        stateController.doStateTransition(defaultbr, 2, false);
                    }
                    MraidBridge exbr = stateController.expandedBridge;
                    if (exbr != null) {
                        stateController.doStateTransition(exbr, 2, false);
                    }
                }
            } else if (hasBeenShown) {
                MraidBridgeHandler stateController = this.stateController;
                MraidBridge defaultbr = stateController.defaultBridge;
                if (defaultbr != null) {
                    stateController.doStateTransition(defaultbr, 5, false);
                }
                MraidBridge exbr = stateController.expandedBridge;
                if (exbr != null) {
                    stateController.doStateTransition(exbr, 5, false);
                }
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        if (context == null) {
            // Falls back to the application context when the view has none; with neither, no
            // watcher is registered.
            context = AppContextHolder.get().getContext();
        }
        if (context != null) {
            // Each attach creates and registers a new watcher and overwrites the field, so detach
            // can only unregister the latest one.
            ExpandableWebView expandableWebView = configWatcher = new ExpandableWebView(this, context);
            expandableWebView.register();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (configWatcher != null) {
            ExpandableWebView expandableWebView = configWatcher;
            expandableWebView.appContext.unregisterComponentCallbacks(expandableWebView);
        }
        // Bridges are closed on detach only if the host Activity is found and is neither finishing
        // nor destroyed; when the Activity itself is going away, destroy is left to handle
        // cleanup.
        Activity activity = getActivity();
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            MraidBridgeHandler stateController = this.stateController;
            MraidBridge defaultbr = stateController.defaultBridge;
            if (defaultbr == null) {
                return;
            }
            // Only default bridges whose toCode state is 2 or 3 are closed; other states stay as
            // they are.
            int state = CampaignUtils.toCode(defaultbr.getState());
            if (state == 2 || state == 3) {
                stateController.handleClose(stateController.defaultBridge);
            }
        }
    }

    /**
     * Returns the cached Activity if it is still alive. Otherwise it walks up from getAdView,
     * which may create the wrapper as a side effect, through at most 30 ancestors; the first one
     * whose context is an Activity is cached and returned. A parent that is not a View, or a walk
     * that runs out of levels, gives null.
     */
    public Activity getActivity() {
        Activity bindActivity = (Activity) activityRef.get();
        if (null != bindActivity) return bindActivity;

        View adView = getAdView();
        if (null == adView) return null;

        ViewParent viewParent = adView.getParent();
        if (viewParent == null) return null;
        for (int i = 0; i < 30; i++) {
            if (!(viewParent instanceof View)) {
                return null;
            }
            View viewGroup = (View) viewParent;
            if (viewGroup.getContext() instanceof Activity) {
                Activity activity = (Activity) viewGroup.getContext();
                activityRef.clear();
                activityRef = new WeakReference<>(activity);
                return activity;
            }
            viewParent = viewGroup.getParent();
        }
        return null;
    }

    /**
     * The order matters because each helper takes the earlier ones: config and holder first, then
     * the StateController, the WebView manager, the layout manager and the orientation controller,
     * then the bridge handler that uses them all, and last the bridge listener. isInterstitial
     * becomes rewarded, isEndCard becomes closeVisible and mraid becomes closeDelay.
     */
    public MraidAdView(MraidV2Ad mraidV2Ad) {
        super(mraidV2Ad.context);
        Context context = mraidV2Ad.context;
        AdResponse adResponse = mraidV2Ad.adResponse;
        boolean rewarded = mraidV2Ad.isInterstitial;
        boolean closeVisible = mraidV2Ad.isEndCard;
        int closeDelay = mraidV2Ad.mraid;
        if (context instanceof Activity) {
            this.activityRef = new WeakReference<>((Activity) context);
        }
        this.config = new MraidConfig(adResponse, rewarded, closeVisible, closeDelay);
        this.listeners = new AdHolder();
        StateController stateController = new StateController(this.config, this.listeners);
        this.bridgeManager = stateController;
        MraidWebViewManager mraidWebViewManager =
                new MraidWebViewManager(
                        this, context, this.config, this.listeners, this.bridgeManager);
        this.webViewManager = mraidWebViewManager;
        MraidLayoutManager mraidLayoutManager =
                new MraidLayoutManager(
                        this, context, this.config, mraidWebViewManager);
        this.layoutManager = mraidLayoutManager;
        OrientationController orientationController =
                new OrientationController(this, context);
        this.orientationManager = orientationController;
        this.stateController =
                new MraidBridgeHandler(
                        this,
                        this.config,
                        stateController,
                        mraidWebViewManager,
                        mraidLayoutManager,
                        orientationController,
                        this.listeners);
        this.messageHandler = new BridgeListener(this, stateController);
    }

    public final void post(MraidEvent event) {
        // Runs the dispatch at once on the caller's thread; only some cases post their work to the
        // main thread.
        dispatchCommand(event);
    }

    public final void dispatch(MraidEvent event) {
        // Same synchronous path as post.
        dispatchCommand(event);
    }

    /**
     * The expand dialog closed: handled as a DismissEvent.
     */
    public final void onExpandCloseClicked() {
        // The DismissEvent follows the same type-code path as any other event in dispatchCommand.
        dispatchCommand(new com.vallania.sdk.base.common.mraid.v2.event.DismissEvent());
    }

    /**
     * A failed ad is torn down.
     */
    public final void refresh() {
        destroy();
    }

    @Override
    public void loadUrl(String adUrl) {
        // The argument goes to loadContent as the page template, not as a URL to navigate to.
        loadContent(adUrl);
    }

    @Override
    public void show() {
        // Only creates the WebView if needed and starts a new bridge session; it loads no content.
        prepareWebView();
    }

    @Override
    public boolean isReady() {
        // Ready means canShow: visible per StateController and, when a close delay is set, the
        // session is in state 2.
        return canShow();
    }

    @Override
    public boolean isShowing() {
        // Reports the shown flag that resume sets, not whether the view is on screen right now.
        return wasShown();
    }

    @Override
    public void loadAd() {
        // Loading an ad here only tears down the current one through destroy.
        destroy();
    }
}
