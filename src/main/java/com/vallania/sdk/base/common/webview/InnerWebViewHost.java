package com.vallania.sdk.base.common.webview;

/**
 * A template layer that can open a page in an inner web view over the ad.
 */
public interface InnerWebViewHost {

    /** The inner web view can be used. */
    boolean isAvailable();

    /** The inner web view is open over the ad. */
    boolean isExpanded();

    void setOnCloseListener(OnCloseListener listener);

    void open(String url);

    void close();

    void release();

    /**
     * Told when the inner web view closes.
     */
    interface OnCloseListener {
        void onClosed();
    }
}
