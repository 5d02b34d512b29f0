/*
 * Bridges MRAID JavaScript calls from an ad's pages to native expand, close and layout handling.
 * It tracks a default bridge and an optional expanded bridge, and any other bridge is ignored.
 * onBridgeReady waits until the pages are ready, then pushes the placement type, the supported
 * features, the layout and finally the 'ready' event. expand validates the request and hands the
 * work to doExpand through runAsync; doExpand shows either the inline view or a newly loaded URL
 * inside an ExpandDialog. close dispatches CloseTask or BridgeCloseTask, and updateLayoutForState
 * measures geometry in dp, pushes it as mraid.* calls and skips repeats using a stored layout
 * snapshot.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.banner.AdEventListener;
import com.vallania.sdk.base.common.campaign.StateUtils;
import com.vallania.sdk.base.common.executor.ExecutorProvider;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.LayoutCalculator;
import com.vallania.sdk.base.common.mraid.PlacementNames;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.util.ScreenUtils;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Locale;

/**
 * The shared state lives in expandState and in the two bridge fields, which are read and written
 * both here and by the async tasks; for example, CloseTask clears expandedBridge.
 */
public final class MraidBridgeHandler implements BridgeCallback {

    public final MraidAdView adView;

    public final PlacementInfo placement;

    /**
     * Holds the readiness flags (defaultReady, expandReady), the overall isReady gate and the
     * expanded flag, which onBridgeReady, expand, doExpand and updateLayout consult.
     */
    public final MraidState expandState;

    public final WebViewHolder webViewHolder;

    /**
     * doExpand reaches views, the dialog and the error event bus through
     * expandController.webViewHolder, while updateLayoutForState reads this handler's own
     * webViewHolder.
     */
    public final ExpandController expandController;

    public final OrientationHelper orientationHelper;

    public final AdListener adListener;

    public MraidBridgeHandler(MraidAdView adView, PlacementInfo placement, MraidState expandState,
                       WebViewHolder webViewHolder, ExpandController expandController,
                       OrientationHelper orientationHelper, AdListener adListener) {
        this.adView = adView;
        this.placement = placement;
        this.expandState = expandState;
        this.webViewHolder = webViewHolder;
        this.expandController = expandController;
        this.orientationHelper = orientationHelper;
        this.adListener = adListener;
    }

    /**
     * Bridge of the inline page; updateLayout and CloseTask push layout to it, and isForeignBridge
     * accepts it.
     */
    public MraidBridge defaultBridge;

    /**
     * Set by a two-part doExpand and cleared by CloseTask; while it is non-null, expand refuses a
     * second expand.
     */
    public MraidBridge expandedBridge;

    public ExpandRequest pendingExpand;

    // A null bridge counts as foreign as well
    public final boolean isForeignBridge(MraidBridge bridge) {
        // Matching is by identity, so only the exact two tracked instances pass; any other bridge
        // object, even one wrapping the same page, returns true and is ignored by expand and
        // close.
        return !(bridge != null
                && (bridge == defaultBridge || bridge == expandedBridge));
    }

    /**
     * Each gate returns silently, so a bridge that is not yet eligible gets nothing. The bridge
     * can call again later, and the full sequence is then sent. The 'ready' event goes last, so
     * the page already has its placement type, features and geometry when it fires.
     */
    public final void onBridgeReady(MraidBridge bridge) {
        // Bridge null or not available
        if (bridge == null) {
            return;
        }

        // With expands, the matching page has to be ready
        if (placement.expandCount > 0) {
            // With expands configured, a bridge passes only if its own page's flag is set: the
            // default bridge needs defaultReady and the expanded bridge needs expandReady. A
            // bridge matching neither passes this check but still meets the isReady gate below.
            if (!(
                    (bridge != defaultBridge || expandState.defaultReady)
                            && (bridge != expandedBridge || expandState.expandReady)
            )
                    ) {
                return;
            }
        }

        // Both pages got ready
        if (!expandState.isReady()) {
            return;
        }

        // Bridge not ready
        if (bridge.getState() != 1) {
            // Only a bridge reporting state 1 continues; any other state returns before anything
            // is sent.
            return;
        }


        // Successfully initialized, now: see what the ad supports
        int placementType = placement.placementType;
        // placement type
        if (!bridge.isDisposed()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Bridge-V2 setPlacementType: ".concat(PlacementNames.toName(placementType)));
            // Only placement type 2 is sent as interstitial; type 1 or any other value is sent as
            // inline.
            String type = "inline";
            if (placementType == 2) {
                type = "interstitial";
            }
            bridge.webView.executeJs("mraid.setPlacementType('" + type + "');");
        }
        // supports
        bridge.addSupport(1);
        // Features 1 through 6 are registered on every pass that gets this far, whatever the
        // placement type and whether or not the bridge is disposed.
        bridge.addSupport(2);
        bridge.addSupport(3);
        bridge.addSupport(4);
        bridge.addSupport(5);
        bridge.addSupport(6);


        // Inline state / size
        if (bridge == defaultBridge) {
            // The resolved placement type picks the layout state for the default bridge: resolved
            // 0 pushes state 2 and resolved 1 pushes state 3. Both pass sendChange false, so an
            // unchanged snapshot suppresses the push, and notifyState(2) then reports readiness
            // separately.
            switch (StateUtils.resolve(placement.placementType)) {
                case 0:
                    updateLayoutForState(bridge, 2, false);
                    break;

                case 1:
                    updateLayoutForState(bridge, 3, false);
                    break;

                default:
                    break;
            }

            // "I'm ready" callback (default)
            expandState.notifyState(2, bridge);
        } else {
            // "I'm ready" callback (expanded)
            updateLayoutForState(bridge, 3, true);
        }

        // "I'm ready" callback
        if (!bridge.isDisposed()) {
            // Sent after the layout calls above, so the page sees its sizes before the event.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 sendReady: ");
            bridge.webView.executeJs("mraid.fireEvent('ready');");
        }
    }

    /**
     * Checks run in a fixed order: foreign bridge, interstitial, existing expansion, missing
     * activity, then bridge state. Each rejection except the first and state 4 reports an error to
     * the page under the action "expand". An empty url means a one-part expand of the inline view;
     * any non-empty url means a two-part expand that loads that url into a separate web view.
     */
    public final void expand(final MraidBridge bridge, final String url) {

        if (isForeignBridge(bridge)) {
            //ignore foreign bridge
            return;
        }

        // check for interstitial placement
        if (placement.isInterstitial()) {
            bridge.reportError("Cannot expand interstitial", "expand");
            return;
        }

        // check for layouts
        MraidBridge expanded = expandedBridge;
        // An existing expanded web view or expanded bridge blocks a second expand; CloseTask
        // clears expandedBridge.
        if (webViewHolder.webView != null || expanded != null) {
            bridge.reportError("Cannot expand two webviews", "expand");
            return;
        }

        // check for active activity
        final Activity activity = adView.getActivity();
        if (activity == null) {
            bridge.reportError("Cannot expand, Activity is null", "expand");
            return;
        }

        // 检查状态
        final boolean empty = TextUtils.isEmpty(url);
        final boolean twoPart = !empty;
        switch (StateUtils.resolve(bridge.getState())) {
            case 0:
                // Resolved state 0 passes only for a one-part expand while expandState.expanded is
                // already set. For example, expanded false with an empty url is rejected, and any
                // non-empty url is rejected. Resolved state 2 is always rejected, and state 4 is
                // dropped without an error.
                if (!expandState.expanded || !empty) {
                    bridge.reportError("Can not expand while state is loading.", "expand");
                    return;
                }
                break;

            case 2:
                bridge.reportError("Can not expand while state is expanded.", "expand");
                return;

            case 4:
                return;

            default:
                break;
        }

        // async loading
        runAsync(() -> doExpand(bridge, twoPart, url, activity));
    }

    /**
     * Runs on the executor from runAsync, so views are only touched after expand's checks have
     * passed. Orientation is applied first in both modes. In the two-part branch, the expanded
     * bridge and its web view are set up and the url is loaded before the dialog is shown. In the
     * one-part branch, the inline view itself is moved into the dialog.
     */
    public final void doExpand(MraidBridge bridge, final boolean twoPart, final String url, final Activity activity) {
        orientationHelper.apply(adView.getActivity(), bridge);

        if (twoPart) {

            // Only when the calling bridge reports state 4 is the default layout pushed as state 2
            // with notification, and is the inline view detached before the dialog is built.
            boolean defaultState = bridge.getState() == 4;

            if (defaultState) {
                updateLayoutForState(bridge, 2, true);
            }

            MraidBridge expanded = new MraidBridge();
            expandedBridge = expanded;
            // expandedBridge is set before any callback can arrive, so calls from the new bridge
            // pass isForeignBridge and reach this handler through its controller field.
            expanded.controller = this;

            // Clearing expandReady makes onBridgeReady hold back the expanded bridge until its own
            // page marks it ready.
            this.expandState.expanded = true;
            this.expandState.expandReady = false;

            ExpandController expandController = this.expandController;

            if (defaultState) {
                View inlineView = expandController.webViewHolder.inlineView;

                if (inlineView == null) {
                    bridge.reportError("Can not expand, webview is null.", "expand");

                    ComponentError err = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");

                    expandController.events.post(new ErrorEvent(err));
                } else {
                    // 从父控件中删除该视图
                    ViewGroup parent = (ViewGroup) inlineView.getParent();
                    // Android refuses to add a view that still has a parent, so the inline view is
                    // detached first; a view with no parent is left as is.
                    if (parent != null) {
                        parent.removeView(inlineView);
                    }
                }
                expandController.resetViews();
            }

            // 在对话框中显示新视图
            ExpandDialog dialog = new ExpandDialog(expandController, activity);

            // 创建WebView
            WebViewHolder webViewHolder = expandController.webViewHolder;
            // The web view is created only when absent, reusing the holder's handler and, when the
            // inline view has one, its touch coordinate listener, so touches in the expanded page
            // are reported the same way.
            if (webViewHolder.webView == null) {
                MraidWebView webView = new MraidWebView(webViewHolder.context, true);
                webView.setHandler(webViewHolder.handler);
                if (webViewHolder.inlineView != null && webViewHolder.inlineView.coordinateListener != null) {
                    webView.setTouchCoordinateListener(webViewHolder.inlineView.coordinateListener);
                }
                webViewHolder.webView = webView;
            }

            MraidWebView webView = webViewHolder.webView;
            if (webView != null) {
                expanded.webView = webView;
                WebViewHolder holder = expandController.webViewHolder;
                if (activity == null) {
                    ComponentError err = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "Cannot load two-part expand - no activity found");
                    AdEventListener listener = holder.closeListener.adEventListener;
                    if (listener != null) {
                        listener.onError(err);
                    }
                } else {
                    if (holder.webView == null) {
                        MraidWebView created = new MraidWebView(holder.context, true);
                        created.setHandler(holder.handler);
                        if (holder.inlineView != null && holder.inlineView.coordinateListener != null) {
                            created.setTouchCoordinateListener(holder.inlineView.coordinateListener);
                        }
                        holder.webView = created;
                    }
                    // 加载展开部分的页面
                    MraidWebView expandWebView = holder.webView;
                    // The bridge is attached to the view and exposed to JavaScript as
                    // MASTMRAIDWebView before loadUrl, because WebView injects interfaces only
                    // into pages loaded after the call.
                    expandWebView.bridge = expanded;
                    ((WebView) expandWebView).addJavascriptInterface(expanded, "MASTMRAIDWebView");
                    ((WebView) expandWebView).loadUrl(url);
                }
            } else {
                throw new IllegalArgumentException("webView null");
            }

            // The view is re-parented only when it is not already in the dialog container. A
            // parent elsewhere is removed first, and the view is then added to fill the container
            // in both dimensions.
            if (((View) webView).getParent() != dialog.container) {
                if (((View) webView).getParent() != null) {
                    ViewGroup parent = (ViewGroup) ((View) webView).getParent();
                    parent.removeView(webView);
                }

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                //将webView添加到 dialog中
                dialog.container.addView((View) webView, layoutParams);
            }

            // 把焦点给关闭按钮
            dialog.closeButton.bringToFront();


            // The dialog is shown only after the web view is in place and the close button is
            // raised above it, and it is then kept on expandController.dialog for later close
            // handling.
            dialog.show();// 使该dialog可见

            // 保存该对话框
            expandController.dialog = dialog;
        } else {

            // One-part expand: without an activity, an ErrorEvent is posted and no view is moved.
            if (activity == null) {
                //当前Activity无状态，上报错误
                ComponentError err = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "mraidExpand current activity is null");

                expandController.events.post(new ErrorEvent(err));
                return;
            }

            View inlineView = expandController.webViewHolder.inlineView;
            // A missing inline view is reported both to the page and as an ErrorEvent, and stops
            // the expand before resetViews runs.
            if (inlineView == null) {
                bridge.reportError("Can not expand, webview is null.", "expand");

                ComponentError err = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, "expandSelf current activity is null");

                expandController.events.post(new ErrorEvent(err));
                return;
            }
            // 从父控件中删除该视图
            ViewGroup parent = (ViewGroup) inlineView.getParent();
            if (parent != null) {
                parent.removeView(inlineView);
            }
            expandController.resetViews();

            // 在对话框中显示新视图
            ExpandDialog dialog = new ExpandDialog(expandController, activity);

            inlineView = expandController.webViewHolder.inlineView;
            // Same re-parenting rule as the two-part branch, but here the inline view itself fills
            // the dialog container.
            if (inlineView.getParent() != dialog.container) {
                if (inlineView.getParent() != null) {
                    ViewGroup viewGroup = (ViewGroup) inlineView.getParent();
                    viewGroup.removeView(inlineView);
                }

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                dialog.container.addView(inlineView, layoutParams);
            }

            // 把焦点给关闭按钮
            dialog.closeButton.bringToFront();

            // 使该dialog可见
            dialog.show();

            // 保存该对话框
            expandController.dialog = dialog;
        }
    }


    /**
     * Interstitials close synchronously: the close listener is notified and orientation is reset,
     * whatever the bridge state. For other placements, the resolved bridge state chooses the task:
     * 1 is ignored, 2 runs CloseTask on the executor, 3 runs BridgeCloseTask for this bridge, and
     * anything else is only logged.
     */
    public final void close(MraidBridge bridge) {

        if (isForeignBridge(bridge)) {
            return;
        }

        if (placement.isInterstitial()) {
            CloseListener listener = adListener.closeListener;
            if (listener != null) {
                listener.onClose();
            }
            orientationHelper.reset();
            return;
        }

        switch (StateUtils.resolve(bridge.getState())) {
            case 1:
                return;

            case 2:
                runAsync(new CloseTask(this));
                return;

            case 3:
                runAsync(new BridgeCloseTask(this, bridge));
                return;

            default:
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidBridgeHandler  mraidClose bridge.getState() is unknown");
                return;
        }
    }

    /**
     * For resolved type 0, the expanded bridge, when expanded, is updated first without
     * notification, and then the default bridge with state 3 and notification. For resolved 1,
     * only the default bridge is updated and orientation is re-applied to it; the null check comes
     * first because orientationHelper.apply receives that bridge directly.
     */
    public final void updateLayout() {
        switch (StateUtils.resolve(placement.placementType)) {
            case 0:
                if (expandState.expanded) {
                    // 确保展开的桥收到信息
                    updateLayoutForState(expandedBridge, 3, false);
                }

                updateLayoutForState(defaultBridge, 3, true);
                break;

            case 1:
                if (defaultBridge == null) {
                    return;
                }
                updateLayoutForState(defaultBridge, 3, true);
                orientationHelper.apply(adView.getActivity(), defaultBridge);
                break;

            default:
                break;
        }
    }

    // 将异步调用封装到一个新的runnable中再交给执行器
    public final void runAsync(Runnable runnable) {
        // A null task is dropped. Every other task is wrapped in a RunnableWrapper bound to this
        // handler before it reaches the shared task executor.
        if (runnable == null) {
            return;
        }

        runnable = new RunnableWrapper(this, runnable);
        ExecutorProvider.TaskExecutor.execute(runnable);
    }

    /**
     * Geometry is measured in dp in four groups: screen size, max size from the system display
     * metrics, default position from adView and current position from the bridge's web view. The
     * state and interstitial rules then adjust these values. With sendChange false, a snapshot
     * comparison can skip the whole push. The mraid.* calls are sent in a fixed order, each only
     * while the bridge is not disposed.
     */
    public final void updateLayoutForState(MraidBridge bridge, int state, boolean sendChange) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " updateMRAIDLayoutForState: " + sendChange);
        //没有当前状态的webView时
        if (bridge == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"MraidBridgeHandler  Bridge is null"});
            return;
        }

        // The expanded web view is used only when the bridge is identical to expandedBridge; every
        // other bridge, including defaultBridge, is measured through inlineView.
        MraidWebView webView = bridge == expandedBridge
                ? webViewHolder.webView : webViewHolder.inlineView;
        if (webView == null) {
            //例如已经销毁的情况
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"MraidBridgeHandler  WebView is null"});
            return;
        }

        //获取当前contentView的尺寸
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int screenWidth = Utils.pxToDp(ScreenUtils.getScreenWidth());
        int screenHeight = Utils.pxToDp(ScreenUtils.getScreenHeight());

        int borderBoundsWidth = Utils.pxToDp(displayMetrics.widthPixels);
        int borderBoundsHeight = Utils.pxToDp(displayMetrics.heightPixels);

        //插屏时以contentView的宽高为准
        if (placement.isInterstitial()) {
            Activity activity = adView.getActivity();
            if (activity != null) {
                //获取contentView的宽高(已经去除了系统UI的部分
                int[] contentSize = ScreenUtils.getContentSize(activity);
                int contentWidth = contentSize[0];
                if (contentWidth > 0 && contentSize[1] > 0) {
                    borderBoundsWidth = Utils.pxToDp(contentWidth);
                    borderBoundsHeight = Utils.pxToDp(contentSize[1]);
                    screenHeight = borderBoundsHeight;
                    screenWidth = borderBoundsWidth;
                }
            }
        }

        //默认广告横幅尺寸
        View adView = this.adView;

        int defaultWidth = Utils.pxToDp(adView.getWidth());
        int defaultHeight = Utils.pxToDp(adView.getHeight());
        int defaultX;//距离X轴和Y轴的位置
        int defaultY;

        int[] locations = new int[2];
        adView.getLocationOnScreen(locations);

        defaultX = Utils.pxToDp(locations[0]);
        defaultY = Utils.pxToDp(locations[1]);

        //广告横幅当前尺寸为webview尺寸
        int currentWidth = Utils.pxToDp(webView.getWidth());
        int currentHeight = Utils.pxToDp(webView.getHeight());
        int currentX;
        int currentY;

        int[] locations2 = new int[2];
        webView.getLocationOnScreen(locations2);
        currentX = Utils.pxToDp(locations2[0]);
        currentY = Utils.pxToDp(locations2[1]);

        // Resolved state 1 makes the current rectangle equal the default one. Resolved 2 places it
        // at (0,0) with the max size, and any other state keeps the web view's measured position
        // and size.
        switch (StateUtils.resolve(state)) {
            case 1:
                currentX = defaultX;
                currentY = defaultY;
                currentWidth = defaultWidth;
                currentHeight = defaultHeight;
                break;

            case 2:
                currentX = 0;
                currentY = 0;
                currentWidth = borderBoundsWidth;
                currentHeight = borderBoundsHeight;
                break;

            default:
                break;
        }

        // Interstitials force the default, max and current sizes to the screen size and the
        // default position to the origin; the current x and y stay as set above.
        if (placement.isInterstitial()) {//插页式
            defaultX = 0;
            defaultY = 0;
            defaultWidth = screenWidth;
            defaultHeight = screenHeight;
            borderBoundsWidth = screenWidth;
            borderBoundsHeight = screenHeight;
            currentWidth = screenWidth;
            currentHeight = screenHeight;
        }

        // With sendChange true, the push always happens. Otherwise, when the bridge state is not 1
        // and mraid is enabled on the view, an unchanged snapshot suppresses the push; two
        // identical calls in a row send nothing the second time. If the snapshot throws,
        // shouldUpdate stays true and the push proceeds.
        boolean shouldUpdate = true;
        if (!sendChange) {
            try {
                boolean hasValidSnapshot = bridge.getState() != 1 && webView.mraidEnabled;
                if (hasValidSnapshot) {
                    boolean shown = webView.isShown();
                    // Exposure is 100 only when the view is shown and the state is not 5. For
                    // example, state 5 with a shown view gives 0.
                    int percentage = (state != 5 && shown) ? 100 : 0;
                    String snapshot = LayoutCalculator.calculate(
                            screenWidth,
                            screenHeight,
                            borderBoundsWidth,
                            borderBoundsHeight,
                            defaultX,
                            defaultY,
                            defaultWidth,
                            defaultHeight,
                            currentX,
                            currentY,
                            currentWidth,
                            currentHeight,
                            shown,
                            percentage,
                            orientationHelper.getOrientation(),
                            orientationHelper.isLocked()
                    );

                    // 与上次的快照一致则不需要重刷
                    boolean equal = snapshot.equals(bridge.layoutSnapshot);
                    shouldUpdate = !equal;
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.concat("MraidBridgeHandler layout snapshot error=", t));
            }
        }

        if (shouldUpdate) {
            if (!bridge.isDisposed()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setScreenSize: width:" + screenWidth + ",height:" + screenHeight);
                bridge.webView.executeJs("mraid.setScreenSize({"
                        + "width:" + (screenWidth)
                        + ",height:" + (screenHeight)
                        + "});");
            }

            if (!bridge.isDisposed()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setMaxSize: width:" + borderBoundsWidth + ",height:" + borderBoundsHeight);
                bridge.webView.executeJs("mraid.setMaxSize({"
                        + "width:" + (borderBoundsWidth)
                        + ",height:" + (borderBoundsHeight)
                        + "});");
            }

            if (!bridge.isDisposed()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setDefaultPosition: width:" + defaultWidth + ",height:" + defaultHeight);
                bridge.webView.executeJs("mraid.setDefaultPosition({"
                        + "x:" + (defaultX)
                        + ",y:" + (defaultY)
                        + ",width:" + (defaultWidth)
                        + ",height:" + (defaultHeight)
                        + "});");
            }

            if (sendChange && state == 3) {//扩展
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getExpandProperties: " + bridge.expandProperties);
                ExpandProperties expandProperties = bridge.expandProperties;
                // Either dimension at zero or below replaces both with the current size. For
                // example, width 0 and height 250 become currentWidth and currentHeight.
                if (expandProperties.height <= 0 || expandProperties.width <= 0) {
                    //定义扩展尺寸到当前值
                    expandProperties.width = currentWidth;
                    expandProperties.height = currentHeight;
                }

                if (!bridge.isDisposed()) {
                    bridge.expandProperties = expandProperties;
                    String properties = expandProperties.toString();
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setExpandProperties: ".concat(properties));
                    bridge.webView.executeJs("mraid.setExpandProperties(" + properties + ");");
                }
            }

            // Notify about state changes
            if (sendChange) {
                // The state change is reported after the screen, max, default and expand-property
                // calls, but before the current position, viewability and exposure calls.
                expandState.notifyState(state, bridge);
            }

            // 设置当前广告横幅的位置
            if (!bridge.isDisposed()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentPosition: width:" + currentWidth + ",height:" + currentHeight + ", x:" + currentX + ",y:" + currentY);
                bridge.webView.executeJs("mraid.setCurrentPosition({"
                        + "x:" + (currentX)
                        + ",y:" + (currentY)
                        + ",width:" + (currentWidth)
                        + ",height:" + (currentHeight)
                        + "});");
            }

            //设置广告横幅的可见性
            boolean isViewable = webView.isShown();
            if (!bridge.isDisposed()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setViewable: " + isViewable);
                bridge.webView.executeJs("mraid.setViewable('" + (isViewable ? "true" : "false") + "');");
            }

            //设置广告横幅的曝光度
            int percentage = (state != 5 && isViewable) ? 100 : 0;
            if (!bridge.isDisposed()) {
                // The viewport and the visible rectangle both use the current rectangle, and the
                // occlusion rectangle is always zero. Locale.US keeps the %d digits in ASCII.
                String str = String.format(Locale.US, "{"
                        + "exposedPercentage: %d"
                        + ", viewport: {"
                        + "width: %d, height: %d}"
                        + ", visibleRectangle: {"
                        + "x: %d, y: %d, width: %d, height: %d"
                        + ", occlusionRectangle: {x: 0,y: 0,width: 0,height: 0}}"
                        + "}", percentage, currentWidth, currentHeight, currentX, currentY, currentWidth, currentHeight);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setCurrentExposure: value ".concat(str));
                bridge.webView.executeJs("mraid.setExposureChange(" + str + ");");
            }

            // 设置当前应用的方向信息
            String currentAppOrientation = orientationHelper.getOrientation();
            boolean isOrientationLocked = orientationHelper.isLocked();
            if (!bridge.isDisposed()) {
                bridge.webView.executeJs("mraid.setCurrentAppOrientation({"
                        + "orientation:'" + (currentAppOrientation)
                        + "',locked:" + (isOrientationLocked)
                        + "});");
            }

            // 存储当前布局快照，以避免后续重复更新
            String layoutSnapshot = null;
            // A snapshot is stored only under the same conditions used for the comparison;
            // otherwise null is stored. A call with sendChange true therefore leaves null, and the
            // next sendChange false call always pushes, because the snapshot never equals null.
            try {
                if (!sendChange) {
                    boolean hasValidSnapshot = bridge.getState() != 1 && webView.mraidEnabled;
                    if (hasValidSnapshot) {
                        layoutSnapshot = LayoutCalculator.calculate(
                                screenWidth,
                                screenHeight,
                                borderBoundsWidth,
                                borderBoundsHeight,
                                defaultX,
                                defaultY,
                                defaultWidth,
                                defaultHeight,
                                currentX,
                                currentY,
                                currentWidth,
                                currentHeight,
                                isViewable,
                                percentage,
                                currentAppOrientation,
                                isOrientationLocked
                        );
                    }
                }
            } catch (Throwable t) {
                // a failed snapshot is stored as null
            } finally {
                bridge.layoutSnapshot = layoutSnapshot;
            }
        }
    }
}
