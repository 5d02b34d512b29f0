/*
 * Records tap coordinates in a ComponentContext and routes WebView touch-down positions to a
 * TouchCoordinateListener.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.TouchCoordinateListener;
import com.vallania.sdk.flow.context.ComponentContext;

/**
 * 点击坐标工具类
 */
public abstract class TouchHelper {

    /**
     * 存储点击数据
     */
    public static void saveClickCoordinates(ComponentContext context, float x, float y) {
        if (context == null) return;
        // The pair (-1, -1) means no tap position and is not stored. Only a call where both values
        // equal -1 is skipped, so (-1, 5) is still saved.
        if (x == -1 && y == -1) return;
        context.put("click_x", x);
        context.put("click_y", y);
    }


    /**
     * 设置 WebView 的触摸监听器
     *
     * @param webView       WebView 实例
     * @param touchListener 触摸坐标监听器
     */
    public static void setTouchListener(WebView webView, TouchCoordinateListener touchListener) {
        if (webView == null || touchListener == null) {
            return;
        }
        // An AdWebView takes the listener directly. Any other WebView gets an OnTouchListener that
        // reports the raw screen coordinates of each ACTION_DOWN.
        if (webView instanceof AdWebView) {
            ((AdWebView) webView).setTouchCoordinateListener(touchListener);
        } else {
            webView.setOnTouchListener((v, event) -> {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchListener.onTouchAt(event.getRawX(), event.getRawY());
                }
                // Returning false leaves the event for the WebView to handle as usual.
                return false;
            });
        }
    }
}
