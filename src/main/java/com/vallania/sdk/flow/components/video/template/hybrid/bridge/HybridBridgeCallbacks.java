package com.vallania.sdk.flow.components.video.template.hybrid.bridge;

/**
 * Calls from the hybrid page handled on the native side.
 */
public interface HybridBridgeCallbacks {
    void onDismiss();

    void onPause();

    void onCompanionIndex(int index);

    int getProtocolVersion();

    /**
     * Called when the hybrid layer asks a native view to be shown or hidden.
     */
    void setViewVisibility(String type, boolean visible);

    /**
     * Called when H5 sends a metrics event.
     */
    void trackMetrics(String eventName, String payload);

    /**
     * Called when the hybrid page asks native code to fire one or more tracking URLs.
     */
    void fireTracker(String type, String urlsJson);

    /**
     * Returns the native-side reward result for the hybrid page.
     */
    BridgeResult onReward();

    /**
     * Returns native request parameters for the hybrid page.
     */
    String getV3Params();

    /**
     * Starts a native web request whose result is read later through
     * {@link #getRequestResult(HybridJsBridge, String, String)}.
     */
    void getRequest(String cacheKey, String url, String method, String headersJson, String bizParam, HybridJsBridge channel);

    /**
     * Fetches a previously cached native web request result and returns it to the hybrid page.
     */
    void getRequestResult(HybridJsBridge channel, String cacheKey, String callbackId);

    /**
     * Handles a download request from the hybrid page.
     */
    void download(HybridJsBridge channel, String callbackId, String objInfo);

    /**
     * type selects the route. companion uses companionIndex, and ctaView may show a popup before
     * acting.
     */
    void onHybridClick(String offerId, String type, String currentFlow, int companionIndex);

    void onClose();

    void onNavClick();

    void onViewReady();

    void onCompanionEvent(String event);

    void onCloseAd();

    void clearCloseCountDown();
}
