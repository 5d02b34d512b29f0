/*
 * Handles a WebView load error given as an error code and description. The message is always
 * logged, even for URLs the filter drops. For URLs that pass, the listener is told and the error
 * is turned into a ComponentError. As with HTTP errors, it is reported when the failing URL is the
 * banner's own URL in load-by-URL mode, and separately for main-frame errors when reportWebError
 * is 1, once per banner through the shared errorReported flag. The failure is reported as
 * show-failed after load and as load-failed before it.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdBannerView;
import com.vallania.sdk.base.common.banner.AdViewController;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class ReceivedErrorTask implements Runnable {

  public final boolean isMainFrame;
  public final int errorCode;
  public final String description;
  public final String failingUrl;
  public final WebBridge bridge;

  public ReceivedErrorTask(WebBridge bridge,
      WebView view, boolean isMainFrame, int errorCode, String description,
      String failingUrl) {
    this.bridge = bridge;
    this.isMainFrame = isMainFrame;
    this.errorCode = errorCode;
    this.description = description;
    this.failingUrl = failingUrl;
  }

  @Override public final void run() {
    AdViewController controller = bridge.controller;
    // For example, code -2 with the description "net::ERR_NAME_NOT_RESOLVED" gives
    // "webViewReceivedError :-2 Description:net::ERR_NAME_NOT_RESOLVED".
    String message = "webViewReceivedError :" + errorCode + " Description:" + description;
    // Logging happens before the URL filter, so errors on dropped URLs still show up in the log.
    DeveloperLog.LogE(message);
    if (!SdkUtil.isInvalidUrl(failingUrl, controller.bannerView.loadByUrl)) {
      AdWebViewListener listener = controller.bannerView.listener;
      if (listener != null) {
        listener.onReceivedError(isMainFrame, description, failingUrl, errorCode);
      }
      AdBannerView bannerView = controller.bannerView;
      // Only an error on the URL the banner itself loaded, in load-by-URL mode, fails the ad on
      // this path.
      if (failingUrl.equals(bannerView.loadedUrl) && bannerView.loadByUrl) {
        if (bannerView.isLoaded()) {
          controller.bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        } else {
          controller.bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
      }
      // main-frame errors are reported once, if enabled in the settings
      if (isMainFrame && SdkSettings.instance.config.reportWebError == 1
          && controller.bannerView.errorReported.compareAndSet(false, true)) {
        // errorReported is shared with the HTTP and SSL tasks. It is claimed after the frame and
        // setting checks, so only the first reportable error can reach here.
        if (controller.bannerView.isLoaded()) {
          controller.bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        } else {
          controller.bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
      }
    }
  }
}
