package com.vallania.sdk.base.common.webview;

import android.view.MotionEvent;
import android.view.View;

/**
 * Requests focus for the touched view on down/up events and forwards every
 * touch event to the container's {@code webView}.
 */
public final class WebViewTouchListener implements View.OnTouchListener {

  public final WebViewContainer host;

  public WebViewTouchListener(WebViewContainer host) {
    this.host = host;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    int action = event.getAction();
    // Focus is requested only on down and up, not on every move event.
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
      if (!view.hasFocus()) {
        view.requestFocus();
      }
    }
    // Returning the WebView's result means events it doesn't consume still reach the touched
    // view's own onTouchEvent.
    return host.webView.onTouchEvent(event);
  }
}
