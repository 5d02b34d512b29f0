/*
 * Dispatches one message from the ad's JavaScript bridge, named by an action string with optional
 * JSON params, against the host's banner view. A click is routed through the banner's
 * ClickHandler. js_load_failed becomes a render-fail error. image_imp marks the image as seen and
 * then applies the same once-only render-success and impression logic as a finished page load.
 * close and goBack close the ad through the host after the banner work, even when there is no
 * banner view. Any other action, including js_load_success, has no effect.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.AdBannerView;
import com.vallania.sdk.base.common.banner.AdTimeoutTask;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerViewState;
import com.vallania.sdk.base.common.executor.ExecutorHandler;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.flow.model.ComponentError;

import org.json.JSONObject;

public final class JsMessageTask implements Runnable {

  public final String action;
  public final JSONObject params;
  public final JsBridge host;

  public JsMessageTask(JsBridge host, String action, JSONObject params) {
    this.host = host;
    this.action = action;
    this.params = params;
  }

  @Override
  public final void run() {
    // With no banner view, all banner handling is skipped and only the close check at the end can
    // run.
    AdBannerView bannerView = host.bannerView;
    if (bannerView != null) {
      if ("close".equals(action)) {
        if (params != null) {
          params.optString("position");
        }
      } else if ("close_visible".equals(action)) {
        if (params != null) {
          params.optInt("visible", 0);
        }
      } else if ("click".equals(action)) {
        if (params != null) {
          params.optString("position");
        }
        // When params is null the URL is empty; org.json's optString also returns an empty string
        // when the key is missing.
        String url = params != null ? params.optString("url") : "";
        ClickHandler clickHandler = bannerView.clickHandler;
        if (clickHandler != null) {
          // If handleClick returns true the click counts as handled and the listener is not told;
          // if it returns false, onClick gets the URL. With no ClickHandler neither happens.
          if (clickHandler.handleClick(bannerView.context, url, bannerView.clickConfig, bannerView.isLoaded())) {
            DeveloperLog.LogD("click, but not click Redirect, return");
          } else {
            AdWebViewListener listener = bannerView.listener;
            if (listener != null) {
              listener.onClick(url);
            }
          }
        }
      } else if (!"js_load_success".equals(action)) {
        if ("js_load_failed".equals(action)) {
          // The message stays empty when params is null, so the error then carries an empty text.
          String errorMessage = "";
          if (params != null) {
            errorMessage = params.optString("message");
          }
          DeveloperLog.LogD("AdView", "js_load_failed errorMsg=" + errorMessage);
          // As in the WebView error tasks, a failure after load is reported as show-failed and one
          // before load as load-failed.
          if (bannerView.isLoaded()) {
            bannerView.onShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMessage));
          } else {
            bannerView.onLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, errorMessage));
          }
        } else if ("onLoad".equals(action)) {
          BannerViewState viewState = bannerView.viewState;
          viewState.lock.writeLock().lock();
          viewState.lock.writeLock().unlock();
        } else if ("image_imp".equals(action)) {
          BannerViewState viewState = bannerView.viewState;
          // The flag is written under the view state's write lock, and the finally block releases
          // the lock even if the write throws.
          viewState.lock.writeLock().lock();
          try {
            viewState.imageImpressed = true;
          } finally {
            viewState.lock.writeLock().unlock();
          }
          // Render success goes out only once across this path and the page-finished task, and it
          // cancels the pending timeout first.
          if (bannerView.isContentReady() && !bannerView.renderNotified) {
            bannerView.renderNotified = true;
            ExecutorHandler executorHandler = ExecutorHub.mainHandler;
            AdTimeoutTask timeoutTask = bannerView.timeoutTask;
            if (timeoutTask != null) {
              executorHandler.handler.removeCallbacks(timeoutTask);
            }
            AdWebViewListener listener = bannerView.listener;
            if (listener != null) {
              listener.onRenderSuccess();
            }
          }
          // An impression also needs the banner to be loaded; impressionNotified keeps it to one
          // per banner.
          if (bannerView.isLoaded() && bannerView.isContentReady() && !bannerView.impressionNotified) {
            bannerView.impressionNotified = true;
            AdWebViewListener listener = bannerView.listener;
            if (listener != null) {
              listener.onImpression();
            }
          }
        }
      }
    }
    // This check sits outside the banner-view check, so close and goBack always reach closeAd().
    if ("close".equals(action) || "goBack".equals(action)) {
      host.closeAd();
    }
  }
}
