/*
 * Receives MRAID and bridge commands that ad JavaScript sends as URL strings through nativeInvoke,
 * parses each into a scheme, a host and a decoded query map, and routes it in dispatchCommand.
 * Commands under the "mraid" scheme are checked against this bridge's state and stored properties,
 * then handed to the MraidBridgeHandler held in controller, mostly as tasks given to its postTask.
 * Commands under the "bridge" scheme go to bridgeListener's event dispatcher. The set commands
 * only store new ExpandProperties, OrientationProperties or ResizeProperties objects, so ad script
 * must send setResizeProperties before resize for its values to take effect. Errors and feature
 * support are reported back by evaluating mraid.* calls in webView.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.vallania.sdk.base.common.banner.BannerState;
import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.FeatureNames;
import com.vallania.sdk.base.common.mraid.MraidState;
import com.vallania.sdk.base.common.mraid.OrientationProperties;
import com.vallania.sdk.base.common.mraid.ResizeProperties;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.mraid.v2.event.ClickEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ImpressionEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ResourceRequestEvent;
import com.vallania.sdk.base.common.util.DeviceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public final class MraidBridge {

    /**
     * Current MRAID state as a raw int, read through getState; volatile so a read on the
     * JavaScript bridge thread sees the latest write from any thread.
     */
    public volatile int state = 1;

    public MraidWebView webView;
    /**
     * Must be a MraidBridgeHandler at runtime, because every "mraid" command casts it to that
     * class.
     */
    public BridgeCallback controller;
    public BridgeListener bridgeListener;
    public MraidConfig adConfig;

    /**
     * Tracking strings from the latest "open" command's tracks JSON array; replaced on each open
     * that carries them.
     */
    public ArrayList<String> tracks;

    /**
     * expandProperties and resizeProperties are replaced by fresh objects on each matching set
     * command, so a field that command omits falls back to its default rather than keeping the
     * earlier value.
     */
    public ExpandProperties expandProperties = new ExpandProperties();
    public OrientationProperties orientationProperties = new OrientationProperties();
    public ResizeProperties resizeProperties = new ResizeProperties();


    public MraidBridge() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 Bridge()");
    }

    /**
     * Called from page JavaScript, which WebView runs on its own background thread rather than the
     * UI thread; UI changes below are posted as tasks instead of being done here. Every Throwable
     * is caught and logged so nothing propagates back into the JavaScript call.
     */
    @JavascriptInterface
    public void nativeInvoke(final String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // "console?..." strings are log lines from the script: the text after the first '?' is
            // logged, and a string with no '?' or nothing after it is dropped. Example:
            // "console?ready" logs "ready".
            if (url.startsWith("console")) {
                int index = url.indexOf('?');
                if (index < 0 || (index == url.length() - 1)) {
                    return;
                }
                String msg = url.substring(index + 1);
                if (!TextUtils.isEmpty(msg)) {
                   VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  js log --->> " + msg);
                }
                return;
            }

            // A string that fails URI parsing is logged and ignored.
            URI uri = null;
            try {
                uri = new URI(url);
            } catch (URISyntaxException use) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  invalid uri: " + url);
            }
            if (uri == null) {
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  nativeInvoke: " + url);
            // A URI with no scheme makes getScheme return null, and the resulting
            // NullPointerException lands in the outer catch. The scheme is lower-cased with
            // Locale.US so "MRAID" and "mraid" reach the same branch whatever the device locale.
            String scheme = uri.getScheme().toLowerCase(Locale.US);
            dispatchCommand(scheme, uri);

        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  nativeInvoke error: " + e);
        }
    }


    /**
     * Routes one parsed command: the host is the command name and the raw query becomes a decoded
     * argument map. Commands with an empty host are dropped before anything else.
     */
    public final void dispatchCommand(String scheme, URI uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // The raw query is split before decoding so an encoded '&' or '=' inside a value does not
        // break the pairs.
        String query = uri.getRawQuery();
        Map<String, String> args = new HashMap<String, String>(8);
        if (!TextUtils.isEmpty(query)) {
            try {
                // Example: "width=320&height=50&flag" gives width→"320" and height→"50"; "flag"
                // and any pair starting with '=' are skipped, and a repeated key keeps its last
                // value. If decoding throws, the map keeps only the pairs parsed before the
                // failure.
                String[] setA = query.split("&");
                for (String factorA : setA) {
                    int index = factorA.indexOf('=');
                    if (index > 0) {
                        String key = URLDecoder.decode(factorA.substring(0, index), "UTF-8");
                        String value = URLDecoder.decode(factorA.substring(index + 1), "UTF-8");
                        args.put(key, value);
                    }
                }
            } catch (Throwable e) {  }
        }
        if ("mraid".equals(scheme)) {

            // When an adConfig exists with closeDelay 0, all mraid commands are ignored; this is
            // the same condition under which isLoading returns true.
            if (adConfig != null && adConfig.closeDelay == 0) {
                return;
            }
            if (controller == null) {
                return;
            }
            switch (host) {
                // Acts only for a bridge the handler does not flag through isOtherBridge; which
                // state flag is set depends on whether this is the handler's defaultBridge, and an
                // InitializeAction is then posted.
                case "initialize":
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        // 根据当前使用的bridge，将其state的ready同步至controller的state中
                        if (this == ((MraidBridgeHandler) controller).defaultBridge) {
                            ((MraidBridgeHandler) controller).state.closeRequested = true;
                        } else {
                            ((MraidBridgeHandler) controller).state.expanded = true;
                        }
                        ((MraidBridgeHandler) controller).postTask(new InitializeAction((MraidBridgeHandler) controller, this));
                    }
                    break;
                case "close":
                    ((MraidBridgeHandler) controller).close(this);
                    break;
                case "createCalendarEvent":
                    String eventJSON = args.get("event");
                    break;
                // Calls the handler directly with this bridge and the url argument, without the
                // isOtherBridge check that most other commands use.
                case "expand":
                    String ltype = args.get("ltype");
                    String expandUrl = args.get("url");
                    ((MraidBridgeHandler) controller).expand(this, expandUrl);
                    break;
                case "open":
                    if (controller == null) {
                        return;
                    }
                    String openurl = args.get("url");
                    String ltypeS = args.get("ltype");
                    // tracks is a JSON array of strings. The list is created before it is filled,
                    // so an error partway through leaves the entries read so far, while an error
                    // in the JSONArray constructor leaves the previous list untouched.
                    String tracksJson = args.get("tracks");
                    if (!TextUtils.isEmpty(tracksJson)) {
                        try {
                            JSONArray jr = new JSONArray(tracksJson);
                            tracks = new ArrayList<String>(jr.length());
                            for (int i = 0; i < jr.length(); i++) {
                                tracks.add(jr.getString(i));
                            }
                        } catch (Throwable e) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  parse tracks error: " + e);
                        }
                    }
                    // open and playVideo both post an OpenBrowserTask; its boolean is false for
                    // open and true for playVideo.
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        ((MraidBridgeHandler) controller).postTask(new OpenBrowserTask((MraidBridgeHandler) controller, false, openurl));
                    }
                    break;
                case "playVideo":
                    String videourl = args.get("url");
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        ((MraidBridgeHandler) controller).postTask(new OpenBrowserTask((MraidBridgeHandler) controller, true, videourl));
                    }
                    break;
                // Validates resizeProperties against the screen in dp, optionally pulls the ad
                // back on screen, places a 32 dp close control, stores the resulting CloseArea on
                // the handler and posts a ResizeCommandTask with the values converted to px. Each
                // failed check sends an mraid error event with action "resize" and stops.
                case "resize":
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        if (((MraidBridgeHandler) controller).config.isInterstitial()) {
                            sendErrorMessage("Cannot resize with placementType interstitial.", "resize");
                            break;
                        }
                        // States are compared by ordinal here; ordinals 0, 2 and 4 are rejected,
                        // which the error text names loading, hidden and expanded.
                        int currentState = CampaignUtils.ordinalOf(getState());
                        if (currentState == 0
                                || currentState == 2
                                || currentState == 4) {
                            sendErrorMessage("Cannot resize loading, hidden or expanded.", "resize");
                            return;
                        }
                        Activity activity = ((MraidBridgeHandler) controller).host.getActivity();
                        if (activity == null) {
                            sendErrorMessage("Cannot resize - no activity found", "resize");
                            return;
                        }
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getResizeProperties: " + resizeProperties);
                        boolean allowOffscreen = resizeProperties.allowOffscreen;
                        int offsetX = resizeProperties.offsetX;
                        int offsetY = resizeProperties.offsetY;
                        int width = resizeProperties.width;
                        int height = resizeProperties.height;
                        int customClosePosition = resizeProperties.customClosePosition;
                        View webViewHolder = ((MraidBridgeHandler) controller).webViewHolder.webView;
                        if (webViewHolder == null) {
                            sendErrorMessage("WebView is null.", "resize");
                            break;
                        }
                        // Ad origin relative to the window: with raw state 4 the WebView's own
                        // left and top are used; otherwise the host view's screen position minus
                        // the decor view's screen position, so anything above the window is not
                        // counted.
                        int[] locations = new int[2];
                        if (getState() == 4) {
                            locations[0] = webViewHolder.getLeft();
                            locations[1] = webViewHolder.getTop();
                        } else {
                            int[] adViewLocation = new int[2];
                            ((View) ((MraidBridgeHandler) controller).host).getLocationOnScreen(adViewLocation);
                            int[] rootViewLocation = new int[2];
                            activity.getWindow().getDecorView().getLocationOnScreen(rootViewLocation);
                            locations[0] = adViewLocation[0] - rootViewLocation[0];
                            locations[1] = adViewLocation[1] - rootViewLocation[1];
                        }
                        // The origin is converted to dp and shifted by the requested offsets;
                        // every check below works in dp.
                        int x = Utils.pxToDp(locations[0]);
                        int y = Utils.pxToDp(locations[1]);
                        x += offsetX;
                        y += offsetY;
                        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                        int screenWidth = Utils.pxToDp(metrics.widthPixels);
                        int screenHeight = Utils.pxToDp(metrics.heightPixels);
                        // Only a size that meets or exceeds the screen in both dimensions is
                        // rejected here; a single oversized side passes and is clamped later if
                        // allowOffscreen is false.
                        if (width >= screenWidth && height >= screenHeight) {
                            sendErrorMessage("Size must be smaller than the max size.", "resize");
                            break;
                        }

                        // Each side must be at least 32 dp, the size of the close control.
                        int minSize = 32;
                        if (width < minSize || height < minSize) {
                            sendErrorMessage("Size must be at least the minimum close area size.", "resize");
                            break;
                        }
                        // Status bar height defaults to 25 dp and is replaced by the device value
                        // when DeviceUtils reports one above zero.
                        int statusBarHeight = 25;
                        int statusBarPixels = DeviceUtils.getStatusBarHeight();
                        if (statusBarPixels > 0) {
                            statusBarHeight = Utils.pxToDp(statusBarPixels);
                        }
                        // Without allowOffscreen the size is clamped to the screen and the origin
                        // moved back inside. Example: screen 360 dp wide, x 300, width 100 gives
                        // maxX 400 and newX 260, so x becomes 260. A negative x leaves newX at 0,
                        // so x becomes 0, and a y above the status bar is pushed down to its
                        // bottom edge.
                        if (!allowOffscreen) {
                            if (width > screenWidth) {
                                width = screenWidth;
                            }
                            if (height > screenHeight) {
                                height = screenHeight;
                            }
                            int newX = 0;
                            int newY = 0;
                            if (x >= 0) {
                                int maxX = x + width;
                                if (maxX > screenWidth) {
                                    newX = x - (int) ((double) (maxX - screenWidth));
                                } else {
                                    newX = x;
                                }
                            }
                            if (y < statusBarHeight) {
                                newY = statusBarHeight;
                            } else {
                                int maxY = y + height;
                                if (maxY > screenHeight) {
                                    newY = y - (int) ((double) (maxY - screenHeight));
                                } else {
                                    newY = y;
                                }
                            }
                            // x - newX is the shift, so subtracting it sets x and y to newX and
                            // newY.
                            double xOffsetPx = x - newX;
                            double yOffsetPx = y - newY;
                            x -= (int) xOffsetPx;
                            y -= (int) yOffsetPx;
                        }
                        // Horizontal close-control offset inside the resized area, from the
                        // ordinal of customClosePosition: ordinals 0 and 4 put it at the left, 1,
                        // 3 and 5 centred, and 2, 6 or any other ordinal at the right edge minus
                        // 32.
                        int closeX = 0;
                        int closeY = 0;
                        switch (CampaignUtils.ordinalOf(customClosePosition)) {
                            case 0:
                            case 4:
                                closeX += 0;
                                break;
                            case 1:
                            case 3:
                            case 5:
                                closeX += width / 2 - 32 / 2;
                                break;
                            case 2:
                            case 6:
                            default:
                                closeX += width - 32;
                                break;
                        }
                        // Vertical offset: ordinals 0 to 2 at the top, 3 centred, 4 to 6 or any
                        // other at the bottom minus 32. Example: width 200, height 100 and ordinal
                        // 2 give an offset of (168, 0), to which the ad origin is then added.
                        switch (CampaignUtils.ordinalOf(customClosePosition)) {
                            case 0:
                            case 1:
                            case 2:
                                closeY += 0;
                                break;
                            case 3:
                                closeY += height / 2 - 32 / 2;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            default:
                                closeY += height - 32;
                                break;
                        }
                        closeX += x;
                        closeY += y;
                        // The whole 32 dp close control must lie below the status bar and inside
                        // the screen, even when allowOffscreen let the ad itself extend past an
                        // edge.
                        if (closeX < 0 || closeY < statusBarHeight ||
                                (closeX + 32) > screenWidth ||
                                (closeY + 32) > screenHeight) {
                            sendErrorMessage("Resize close control must remain on screen.", "resize");
                            break;
                        }
                        ((MraidBridgeHandler) controller).closeArea =
                                new CloseArea(x, y, width, height, closeX, closeY, customClosePosition);

                        // Values go back to px for the task; x comes from the local variable,
                        // while the rest are read back from the new closeArea.
                        int pxx = Utils.dpToPx(x);
                        int pxy = Utils.dpToPx(((MraidBridgeHandler) controller).closeArea.y);
                        int pxw = Utils.dpToPx(((MraidBridgeHandler) controller).closeArea.width);
                        int pxh = Utils.dpToPx(((MraidBridgeHandler) controller).closeArea.height);
                        int pxcx = Utils.dpToPx(((MraidBridgeHandler) controller).closeArea.closeX);
                        int pxcy = Utils.dpToPx(((MraidBridgeHandler) controller).closeArea.closeY);

                        ((MraidBridgeHandler) controller).postTask(new ResizeCommandTask((MraidBridgeHandler) controller,
                                pxx, pxy, pxw, pxh, pxcx, pxcy, activity, this));

                    }
                    break;
                // Builds a fresh object each time: a missing or non-numeric width or height
                // becomes 0. A ResizeTask is posted afterwards only for a bridge that
                // isOtherBridge does not flag.
                case "setExpandProperties":
                    ExpandProperties ep = new ExpandProperties();
                    if (!args.isEmpty()) {
                        String widthStr = args.get("width");
                        int width = 0;
                        if (widthStr != null) {
                            try {
                                width = Integer.parseInt(widthStr);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ep.width = width;
                        String heightStr = args.get("height");
                        int height = 0;
                        if (heightStr != null) {
                            try {
                                height = Integer.parseInt(heightStr);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ep.height = height;
                    }
                    expandProperties = ep;

                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        ((MraidBridgeHandler) controller).postTask(new ResizeTask((MraidBridgeHandler) controller, this));
                    }
                    break;
                case "setOrientationProperties":
                    // Stored for every bridge; an OrientationTask is posted only when the raw
                    // state is 3 or the handler's config is interstitial.
                    orientationProperties = OrientationProperties.parse(args);
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        int currentState = getState();
                        if (currentState == 3
                                || ((MraidBridgeHandler) controller).config.isInterstitial()) {
                            ((MraidBridgeHandler) controller).postTask(new OrientationTask((MraidBridgeHandler) controller, this));
                        }
                    }
                    break;
                case "setResizeProperties":
                    // Only stores properties for a later resize command; nothing is applied here.
                    // Missing or non-numeric numbers become 0, and allowOffscreen is true only for
                    // the exact string "true".
                    ResizeProperties rp = new ResizeProperties();
                    if (!args.isEmpty()) {
                        String widthStr = args.get("width");
                        int width = 0;
                        if (widthStr != null) {
                            try {
                                width = Integer.parseInt(widthStr);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        rp.width = width;
                        String heightStr = args.get("height");
                        int height = 0;
                        if (heightStr != null) {
                            try {
                                height = Integer.parseInt(heightStr);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        rp.height = height;
                        String oxs = args.get("offsetX");
                        int offsetX = 0;
                        if (oxs != null) {
                            try {
                                offsetX = Integer.parseInt(oxs);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        rp.offsetX = offsetX;
                        String oys = args.get("offsetY");
                        int offsetY = 0;
                        if (oys != null) {
                            try {
                                offsetY = Integer.parseInt(oys);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        rp.offsetY = offsetY;
                        rp.allowOffscreen = "true".equals(args.get("allowOffscreen"));
                        String cpos = args.get("customClosePosition");
                        // Position codes run from 1 for top-left to 7 for bottom-right, with 3
                        // (top-right) used when the argument is absent or unrecognized.
                        int position = 3;
                        if (cpos != null) {
                            if ("top-left".equals(cpos)) {
                                position = 1;
                            } else if ("top-center".equals(cpos)) {
                                position = 2;
                            } else if ("top-right".equals(cpos)) {
                                position = 3;
                            } else if ("center".equals(cpos)) {
                                position = 4;
                            } else if ("bottom-left".equals(cpos)) {
                                position = 5;
                            } else if ("bottom-center".equals(cpos)) {
                                position = 6;
                            } else if ("bottom-right".equals(cpos)) {
                                position = 7;
                            }
                        }
                        rp.customClosePosition = position;
                    }
                    resizeProperties = rp;
                    break;
                case "unload":
                    // unload and updateCurrentPosition, like most commands, are ignored for a
                    // bridge that isOtherBridge flags.
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        ((MraidBridgeHandler) controller).postTask(new UnloadRunnable((MraidBridgeHandler) controller));
                    }
                    break;
                case "updateCurrentPosition":
                    if (!((MraidBridgeHandler) controller).isOtherBridge(this)){
                        ((MraidBridgeHandler) controller).updateCurrentPosition(this, getState(), false);
                    }
                    break;
                case "storePicture":
                default:
                    // Ignore...
                    break;
            }
        } else if ("bridge".equals(scheme)) {
            // Bridge commands need a bridgeListener and go to its eventDispatcher; they are not
            // gated by closeDelay.
            if (bridgeListener == null) {
                return;
            }
            switch (host) {
                case "supportMraid":
                    if (args.containsKey("mraid")) {
                        String supportValue = args.get("mraid");
                        // A non-numeric mraid value throws NumberFormatException here, which
                        // reaches the catch in nativeInvoke; only a value of exactly 1 dispatches
                        // a ResourceRequestEvent.
                        if (supportValue != null && Integer.parseInt(supportValue) == 1) {
                            bridgeListener.eventDispatcher.dispatch(new ResourceRequestEvent(null));
                        }
                    }
                    break;
                case "click":
                    String url = args.get("url");
                    bridgeListener.eventDispatcher.dispatch(new ClickEvent(url));
                    break;
                case "impression":
                    BannerState bannerState = bridgeListener.adSession.flags;
                    // impressed is set under the session flags' write lock, so readers holding the
                    // read lock see a consistent value, and it is set before ImpressionEvent is
                    // dispatched.
                    bannerState.lock.writeLock().lock();
                    try {
                        bannerState.impressed = true;
                    } finally {
                        bannerState.lock.writeLock().unlock();
                    }
                    bridgeListener.eventDispatcher.dispatch(new ImpressionEvent());
                    break;
                default:
                    // ignore...
                    break;
            }
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2  unsupported scheme: " + scheme);
        }
    }

    /**
     * Skipped while isLoading is true; otherwise message and action are placed inside
     * single-quoted JavaScript strings and evaluated in webView as a mraid.fireErrorEvent call.
     */
    public final void sendErrorMessage(String message, String action) {
        if (isLoading()) {
            return;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 sendErrorMessage: message -> " + message
                    + ", action -> " + action);
        String command = "mraid.fireErrorEvent('" + message + "','" + action + "');";
        webView.evaluateScript(command);
    }


    /**
     * Logs the state name on every read, so each getState call also writes a log line.
     */
    public final int getState() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 getState: " + MraidState.getStateName(state));
        return state;
    }

    /**
     * True only when adConfig exists and its closeDelay is 0; a null adConfig counts as not
     * loading.
     */
    public final boolean isLoading() {
        if (adConfig == null) {
            return false;
        }
        int ableClose = (adConfig != null && adConfig.closeDelay == 0)?0:1;
        if (ableClose == 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps the ordinal of feature to an MRAID feature name; an ordinal outside 0 to 5 leaves name
     * null, which the concatenation turns into the text "null". supported is fixed at false, so
     * every call reports its feature as unsupported, and nothing is sent while isLoading is true.
     */
    public final void setSupportedFeature(final int feature) {
        if (isLoading()) {
            return;
        }
        String name = null;
        switch (CampaignUtils.ordinalOf(feature)) {
            case 0:
                name = "sms";
                break;
            case 1:
                name = "tel";
                break;
            case 2:
                name = "calendar";
                break;
            case 3:
                name = "storePicture";
                break;
            case 4:
                name = "inlineVideo";
                break;
            case 5:
                name = "vpaid";
                break;
        }
        boolean supported = false;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Bridge-V2 setSupportedFeature: feature -> "
                    + FeatureNames.nameOf(feature) + ", supported -> " + supported);
        String command = "mraid.setSupports('" + name + "', '" + (supported ? "true" : "false") + "');";
        webView.evaluateScript(command);
    }

    /**
     * Only forwards to sendErrorMessage, so the given text is not run as a script of its own but
     * becomes an error event.
     */
    public final void evaluateScript(String message, String action) {
        sendErrorMessage(message, action);
    }
}
