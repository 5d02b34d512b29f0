/*
 * Handles an SSL error given as a primary error code and certificate text. URLs the filter drops
 * are ignored, and others are passed to the listener. Unlike the HTTP and load-error tasks, there
 * is no main-frame check and no loaded-URL path. The only failure report is gated by
 * reportSslError being 1 and by winning the shared errorReported flag.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.AdViewController;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class SslErrorTask implements Runnable {

  public final int primaryError;
  public final String certificate;
  public final String url;
  public final WebBridge bridge;

  public SslErrorTask(WebBridge bridge, WebView view,
      int primaryError, String certificate, String url) {
    this.bridge = bridge;
    this.primaryError = primaryError;
    this.certificate = certificate;
    this.url = url;
  }

  @Override public final void run() {
    AdViewController controller = bridge.controller;
    // The message is built before the URL filter; for example, primaryError 3 gives
    // "webViewReceivedHttpError primaryError:3 certificate:" followed by the certificate text.
    String message = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
    // loadByUrl is passed along with the URL, as in the other error tasks.
    if (!SdkUtil.isInvalidUrl(url, controller.bannerView.loadByUrl)) {
      AdWebViewListener listener = controller.bannerView.listener;
      if (listener != null) {
        listener.onReceivedSslError(primaryError, certificate, url);
      }
      // reported once, if enabled in the settings
      if (SdkSettings.instance.config.reportSslError == 1
          && controller.bannerView.errorReported.compareAndSet(false, true)) {
        // The errorReported flag is shared with the other error tasks, so any earlier error
        // suppresses this. The flag is taken only when reportSslError is on.
        if (controller.bannerView.isLoaded()) {
          // A failure is reported as show-failed when the banner is already loaded and as
          // load-failed before that.
          controller.bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        } else {
          controller.bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
        }
      }
    }
  }
}
