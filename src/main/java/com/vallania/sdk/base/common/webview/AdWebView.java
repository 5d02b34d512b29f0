package com.vallania.sdk.base.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The SDK's web view for ad markup: JavaScript and DOM storage on, and the screen position of each
 * touch down reported to a TouchCoordinateListener.
 */
public class AdWebView extends WebView {
    public TouchCoordinateListener touchCoordinateListener;
    /** Set by destroy(); scripts are no longer run on this view. */
    public volatile boolean destroyed = false;
    /** Set by destroy(), when the view has given up its page and resources. */
    public volatile boolean released = false;

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public void setTouchCoordinateListener(TouchCoordinateListener touchCoordinateListener) {
        this.touchCoordinateListener = touchCoordinateListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchCoordinateListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            touchCoordinateListener.onTouchAt(event.getRawX(), event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void destroy() {
        destroyed = true;
        released = true;
        super.destroy();
    }

    public void removeJsInterface(String name) {
        removeJavascriptInterface(name);
    }
}
