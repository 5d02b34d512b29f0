package com.vallania.sdk.base.common.view;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

/**
 * Host of an ad that renders its content in an embedded WebView.
 */
public interface AdWebViewHost {

  /**
   * Loads the given content string into the embedded WebView.
   *
   * @param content content to render.
   */
  void loadUrl(String content);

  /** Returns the view that hosts the ad. */
  View getAdView();

  /**
   * Sets the listener notified of the ad WebView's events.
   *
   * @param listener listener implementation.
   */
  void setAdWebViewListener(AdWebViewListener listener);

  /** Returns the embedded {@link WebView}. */
  WebView getWebView();

  /**
   * Pauses the ad's content without releasing the host.
   */
  void pauseAd();

  boolean isReady();

  void reload();

  void showAd();

  boolean isShowing();

  /**
   * Screen orientation requested by the host; unspecified unless an
   * implementation overrides it.
   */
  default int getRequestedOrientation() {
    // Hosts that don't override this leave the choice of orientation to the system.
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  /**
   * Frees the host's resources.
   */
  void release();
}
