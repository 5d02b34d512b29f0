/*
 * Handles calls from a hybrid end card page on the native side. Clicks are tracked first and then
 * routed to the attached end card actions, sometimes through a CTA popup. Metrics and tracker URLs
 * are processed on the IO executor. Web requests go to `WebRequestDispatcher`, and their results
 * are read back from the flow context by cache key. `endCard`, `endCardClickHandler` and
 * `protocolHandler` are attached after construction; callbacks that need one of them do nothing
 * while it is null. Several callbacks are empty or only log in this stage, and `onReward` always
 * reports failure.
 */
package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.ErrorText;
import com.vallania.sdk.base.common.Texts;
import com.vallania.sdk.base.common.executor.IoExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.EcProtocolConfig;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.api.ApiRegistry;
import com.vallania.sdk.flow.components.endcard.EndCardActions;
import com.vallania.sdk.flow.components.endcard.EndCardCtaPopupController;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Handles hybrid page calls during the end card stage.
 */
public final class HybridBridge implements ClickSuccessNotifier, HybridBridgeCallbacks {

    /**
     * Shared key-value store for the flow; this class reads the `click_x`/`click_y` touch values
     * and cached web request results from it.
     */
    public final ComponentContext flowContext;
    public final AdResponse adResponse;
    /**
     * Searched by `setViewVisibility` for the ad icon and disclaimer views; when null, visibility
     * requests are ignored.
     */
    public final FrameLayout container;

    /**
     * While null, clicks and close-related calls are only logged and tracked.
     */
    public EndCardActions endCard;
    public BridgeBinding protocolHandler;
    public EndCardCtaPopupController endCardClickHandler;

    public HybridBridge(ComponentContext flowContext, AdResponse adResponse, FrameLayout container) {
        this.flowContext = flowContext;
        this.adResponse = adResponse;
        this.container = container;
    }

    @Override
    public void onHybridClick(String offerId, String type, String currentFlow, int companionIndex) {
        logAction("onHybridClick", "offerId=" + offerId + " type=" + type + " currentFlow=" + currentFlow
                + " companionIndex=" + companionIndex);
        // Tracking runs before dispatch, so a click is reported even when no end card is attached.
        reportEcTemplateClick(offerId, type, currentFlow);
        EndCardActions handler = endCard;
        if (handler != null) {
            EndCardCtaPopupController popupController = endCardClickHandler;
            // Touch coordinates come from the flow context and are -1 when absent or not numeric;
            // they are only used to place the popup.
            float touchX = flowTouchFloat("click_x");
            float touchY = flowTouchFloat("click_y");

            // For companion clicks the default action is `onVolumeChanged(companionIndex)`, so a
            // click with index 2 calls `onVolumeChanged(2)`. If there is no popup controller, or
            // its `show` returns false, that action runs at once; otherwise it is handed to the
            // popup.
            if ("companion".equals(type)) {
                final int index = companionIndex;
                Runnable normalAction = () -> handler.onVolumeChanged(index);
                boolean shown = popupController != null && popupController.show(touchX, touchY, normalAction);
                if (!shown) {
                    normalAction.run();
                }
                return;
            }

            // For every other type the default action is `onTouchUp(-1, -1)`, and only `"ctaView"`
            // clicks are offered to the popup first.
            Runnable normalAction = () -> handler.onTouchUp(-1.0F, -1.0F);
            boolean shown = "ctaView".equals(type) && popupController != null
                    && popupController.show(touchX, touchY, normalAction);
            if (!shown) {
                normalAction.run();
            }
        }
    }

    private void reportEcTemplateClick(String offerId, String type, String currentFlow) {
        ComponentContext ctx = flowContext;
        if (ctx == null) {
            return;
        }
        // Any failure while building or tracking the event is logged and swallowed, so the click
        // is still dispatched.
        try {
            Object x = ctx.get("click_x");
            Object y = ctx.get("click_y");
            TrackEvent metricsEvent = new TrackEvent(adResponse, ctx, "ec_hybrid_template_click");

            // `describe` gets only the non-empty strings, so with all three empty it is sent as
            // `"{}"`; `x` and `y` are added only when the context holds them.
            org.json.JSONObject describe = new org.json.JSONObject();
            if (!TextUtils.isEmpty(offerId)) {
                describe.put("offerId", offerId);
            }
            if (!TextUtils.isEmpty(type)) {
                describe.put("type", type);
            }
            if (!TextUtils.isEmpty(currentFlow)) {
                describe.put("currentFlow", currentFlow);
            }
            if (x != null) {
                metricsEvent.putData("x", x);
            }
            if (y != null) {
                metricsEvent.putData("y", y);
            }
            metricsEvent.putData("describe", describe.toString());
            TrackManager.getInstance().track(metricsEvent);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorText.append("[HybridTemplateTracker] reportEcTemplateClick failed: ", t));
        }
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public void onClose() {
        // The close request is forwarded to the end card as `onEndCardShown`; with no end card it
        // is only logged.
        logAction("close", null);
        EndCardActions ec = endCard;
        if (ec != null) {
            ec.onEndCardShown();
        }
    }

    @Override
    public void onCloseAd() {
        // Forwarded to the end card as `onPause`.
        logAction("closeAd", null);
        EndCardActions ec = endCard;
        if (ec != null) {
            ec.onPause();
        }
    }

    @Override
    public void clearCloseCountDown() {
        // Forwarded to the end card as `onResume`.
        logAction("clearCloseCountDown", null);
        EndCardActions ec = endCard;
        if (ec != null) {
            ec.onResume();
        }
    }

    @Override
    public void onCompanionEvent(String event) {
    }

    @Override
    public void onNavClick() {
        logAction("navClick", null);
    }

    @Override
    public int getProtocolVersion() {
        // This stage reports protocol version 0.
        return 0;
    }

    @Override
    public BridgeResult onReward() {
        logAction("reward", "not wired in endcard stage");
        // Code 105 with a false flag tells the page that reward is unavailable at the end card.
        return new BridgeResult("reward not supported in endcard stage", 105, false);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCompanionIndex(int index) {
    }

    @Override
    public void setViewVisibility(String viewName, boolean visible) {
        logAction("viewVisibility", "type=" + viewName + " visible=" + visible);
        if (container == null) {
            return;
        }
        // Hiding uses `GONE`, so the view gives up its layout space as well.
        int visibility = visible ? View.VISIBLE : View.GONE;
        // Only `"advertising"` and `"adChoices"` are handled; other names are logged, and a view
        // that isn't found is skipped silently.
        switch (viewName) {
            case "advertising": {
                View tag = container.findViewById(R.id.ed_ad_icon);
                if (tag != null) {
                    tag.setVisibility(visibility);
                }
                return;
            }
            case "adChoices": {
                View choices = container.findViewById(R.id.disclaimerMenu);
                if (choices != null) {
                    choices.setVisibility(visibility);
                }
                return;
            }
            default:
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "[HybridBridge] unsupported viewVisibility type in endcard: " + viewName);
        }
    }

    @Override
    public void trackMetrics(String eventName, String payload) {
        logAction("metrics", "eventName=" + eventName);
        try {
            // Empty event names are dropped before queuing. The try only covers scheduling,
            // because the tracking itself runs later on the IO thread.
            if (TextUtils.isEmpty(eventName)) {
                return;
            }
            IoExecutor.executeIO(() -> trackMetricsNow(eventName, payload));
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorText.append("[HybridBridge] trackMetrics failed: ", t));
        }
    }

    /**
     * Builds the event from the flow context and copies each top-level payload key whose value is
     * not null or `JSONObject.NULL`. For example, `{"a":1,"b":null}` adds only `a=1`. A payload
     * that isn't valid JSON is tracked with no extras.
     */
    public void trackMetricsNow(String eventName, String payload) {
        TrackEvent event = new TrackEvent(flowContext, eventName);
        if (!TextUtils.isEmpty(payload)) {
            try {
                org.json.JSONObject json = new org.json.JSONObject(payload);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.opt(key);
                    if (value == null || value == org.json.JSONObject.NULL) {
                        continue;
                    }
                    event.putExtraData(key, value);
                }
            } catch (Throwable t) {
                // Keep the original metric event even when payload is not valid JSON.
            }
        }
        TrackManager.getInstance().track(event);
    }

    @Override
    public void fireTracker(String type, String urls) {
        logAction("tracker", "type=" + type);
        IoExecutor.executeIO(() -> {
            try {
                if (TextUtils.isEmpty(urls)) {
                    return;
                }
                org.json.JSONArray array = new org.json.JSONArray(urls);
                for (int i = 0; i < array.length(); i++) {
                    String url = array.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        String lower = url.toLowerCase(Locale.US);
                        if (lower.startsWith("https://") || lower.startsWith("http://")) {
                            fireTrackUrl(url, type);
                        } else {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                                    "[HybridBridge] fireTracker blocked non-http url: " + url);
                        }
                    }
                }
            } catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorText.append("[HybridBridge] fireTracker failed: ", t));
            }
        });
    }

    /**
     * Sends one URL through the API registry's `Tracking.handleTrackUrl` call, with `trackUrl`, an
     * optional `trackType`, and `trackSource` set to `"h5"`.
     */
    public void fireTrackUrl(String url, String type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("trackUrl", url);
        if (!TextUtils.isEmpty(type)) {
            params.put("trackType", type);
        }
        params.put("trackSource", "h5");
        ApiCallConfig config = new ApiCallConfig("@{Tracking.handleTrackUrl()}", true);
        config.params = params;
        ApiRegistry.INSTANCE.invoke(config, flowContext, null);
    }

    @Override
    public String getV3Params() {
        logAction("getV3Params", null);
        // Delegates entirely to `V3ParamsBuilder` with this ad's response and flow context.
        return V3ParamsBuilder.build(adResponse, flowContext);
    }

    @Override
    public void getRequest(String cacheKey, String url, String method, String headersJson, String bizParam,
                           HybridJsBridge channel) {
        logAction("getRequest", "cacheKey=" + cacheKey + " url=" + url);
        // Only starts the request; the page reads the outcome later through `getRequestResult`
        // with the same `cacheKey`.
        WebRequestDispatcher.dispatch(cacheKey, url, channel, method, headersJson, bizParam, flowContext);
    }

    @Override
    public void getRequestResult(HybridJsBridge channel, String cacheKey, String callbackId) {
        logAction("getRequestResult", "cacheKey=" + cacheKey);
        String key = "hybrid_web_request_" + cacheKey;
        // The lookup key is the cache key with the `"hybrid_web_request_"` prefix; a null flow
        // context or an empty cache key skips the lookup.
        String value = flowContext == null || TextUtils.isEmpty(cacheKey) ? null : (String) flowContext.get(key);
        if (TextUtils.isEmpty(value)) {
            // A missing or empty result becomes a `not_found` JSON error, so the callback is
            // always answered. If building that JSON fails, a fixed literal without `cacheKey` is
            // used instead.
            try {
                org.json.JSONObject error = new org.json.JSONObject();
                error.put("success", false);
                error.put("cacheKey", cacheKey);
                error.put("error", "not_found");
                value = error.toString();
            } catch (Throwable t) {
                value = "{\"success\":false,\"error\":\"not_found\"}";
            }
        }
        CallbackInvoker.invoke(channel, callbackId, value);
    }

    @Override
    public void download(HybridJsBridge channel, String callbackId, String objInfo) {
        logAction("download", null);
        // Download handling is delegated entirely to `DownloadDispatcher` with the page's callback
        // id.
        DownloadDispatcher.start(channel, callbackId, objInfo);
    }

    @Override
    public void notifyClickSuccess() {
        BridgeBinding handler = protocolHandler;
        if (handler != null) {
            // Pushes `onClickSuccess` to the page with no parameters; nothing is sent before
            // `bindProtocol` has run.
            handler.dispatchEvent("onClickSuccess", null);
        }
    }

    private float flowTouchFloat(String key) {
        // Returns -1 both when the key is missing and when the value isn't a `Number`.
        Object value = flowContext.get(key);
        if (value instanceof Number) {
            try {
                return ((Number) value).floatValue();
            } catch (Throwable ignored) {
                return -1;
            }
        }
        return -1;
    }

    public static void logAction(String action, String detail) {
        // The detail is appended after a space only when it is non-empty, so calls passing null
        // log just the action.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "[HybridBridge][" + HybridBridge.class.getSimpleName() + "]"
                        + " handle " + action + (TextUtils.isEmpty(detail) ? "" : Texts.prepend(" ", detail)));
    }

    /**
     * Click and close handlers copy this field into a local once per call, so replacing it
     * mid-call doesn't affect that call.
     */
    public void setEndCardListener(EndCardActions listener) { this.endCard = listener; }

    public void setEndCardClickHandler(EndCardCtaPopupController handler) { this.endCardClickHandler = handler; }

    /** Events to the end card page go through its bridge; an end card page has no video progress to pace. */
    public void bindProtocol(HybridJsBridge bridge, EcProtocolConfig config) { this.protocolHandler = new BridgeBinding(bridge, null); }
}
