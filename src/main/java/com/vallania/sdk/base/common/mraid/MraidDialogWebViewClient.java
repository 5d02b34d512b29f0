package com.vallania.sdk.base.common.mraid;

import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 *         <p/>
 */
public final class MraidDialogWebViewClient extends WebViewClient {
  public final MraidDialog view;

  /**
   * Constructs a <code>MraidDialogWebViewClient</code> for the given view.
   *
   * @param view the view in which to display the ad.
   */
  public MraidDialogWebViewClient(MraidDialog view) {
    this.view = view;
  }

  /**
   * Acts upon completion of a page load - sets button enable/disable states
   * as appropriate.
   *
   */
  @Override
  public final void onPageFinished(WebView webView, String url) {
    // Button states are refreshed after every page load so they match the web view's history.
    view.backButton.setEnabled(webView.canGoBack());
    view.forwardButton.setEnabled(webView.canGoForward());
  }

  /**
   * The parameter "view" is the crashed WebView; "this.view" is the dialog.
   */
  @Override
  public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    // The renderer crashed! Clean up the view (remove it from the view to
    // prevent 'Trying to use a
    // destroyed WebView.' exceptions), and any other cleanup you want.
    if (view != null) {
      // Only a web view attached to a ViewGroup is removed and destroyed.
      if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
        ViewGroup vg = (ViewGroup) view.getParent();
        vg.removeView(view);
        view.destroy();
      }
    }

    // If you return true, the app will not crash. If you return false,
    // the app will crash.
    // Returning true from this method tells the system that your app has
    // handled the renderer
    // crashing, and the system doesn't need to crash.
    if (this.view.isShowing()) {
      // The dialog is closed because its content can no longer render.
      this.view.dismiss();
    }
    return true;
  }
}
