/*
 * Handles an HTTP error response seen by the ad WebView. URLs that SdkUtil.isInvalidUrl rejects
 * are dropped. Others are passed to the listener and turned into a ComponentError, reported as a
 * show failure if the banner is already loaded and as a load failure otherwise. There are two
 * independent report paths. One fires when the failing URL is the banner's own URL in load-by-URL
 * mode. The other fires for main-frame errors when reportHttpError is 1, gated by the
 * errorReported flag shared with the other error tasks. Both can fire for the same event.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdBannerView;
import com.vallania.sdk.base.common.banner.AdViewController;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class HttpErrorTask implements Runnable {

  public final boolean isMainFrame;
  public final int statusCode;
  public final String reasonPhrase;
  public final String url;
  public final WebBridge bridge;

  public HttpErrorTask(WebBridge bridge, WebView view, boolean isMainFrame,
      int statusCode, String reasonPhrase, String url) {
    this.bridge = bridge;
    this.isMainFrame = isMainFrame;
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.url = url;
  }

  @Override public final void run() {
    AdViewController controller = bridge.controller;
    // The filter also takes loadByUrl, so whether a URL counts can depend on how the banner loaded
    // its content.
    if (!SdkUtil.isInvalidUrl(url, controller.bannerView.loadByUrl)) {
      AdWebViewListener listener = controller.bannerView.listener;
      if (listener != null) {
        listener.onReceivedHttpError(isMainFrame, reasonPhrase, url, statusCode);
      }
      // For example, status 404 with the reason "Not Found" gives "webViewReceivedHttpError :404
      // Description:Not Found".
      String message = "webViewReceivedHttpError :" + statusCode + " Description:" + reasonPhrase;
      AdBannerView bannerView = controller.bannerView;
      // Only an error on the exact URL the banner loaded counts here, and only in load-by-URL
      // mode; content loaded as a string skips this path.
      if (url.equals(bannerView.loadedUrl) && bannerView.loadByUrl) {
        // isLoaded() selects the failure type: show-failed after load, load-failed before it.
        if (bannerView.isLoaded()) {
          controller.bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        } else {
          controller.bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
      }
      // main-frame errors are reported once, if enabled in the settings
      if (isMainFrame && SdkSettings.instance.config.reportHttpError == 1
          && controller.bannerView.errorReported.compareAndSet(false, true)) {
        // The flag is claimed only after the frame and setting checks pass, so only an earlier
        // reported error suppresses this report.
        if (controller.bannerView.isLoaded()) {
          controller.bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        } else {
          controller.bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
      }
    }
  }
}
