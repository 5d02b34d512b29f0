/*
 * Moves the ad's web view into a new ExpandDialog and shows it, after applying the orientation
 * that the requesting bridge asks for. The web view is first taken out of its current parent, and
 * any resized container is torn down, so expansion also works from the resized state. If no
 * Activity is available, it reports a render failure and stops; by then the web view has already
 * been detached.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * 
 *
 * 放大 Runnable
 */
public final class ExpandRunnable implements Runnable {
  public final MraidOwner owner;

  public final MraidBridge callback;


  public ExpandRunnable(MraidOwner mraidOwner, MraidBridge callback) {
    this.owner = mraidOwner;
    this.callback = callback;
  }

  @Override
  public final void run() {
    owner.adView.setMRAIDOrientation(callback);

    // 移除 WebView
    ViewGroup parent = (ViewGroup) owner.adView.webView.getParent();
    if (parent != null) {
      parent.removeView(owner.adView.webView);
    }

    // 移除调整大小时的容器
    if (owner.adView.resizedContainer != null) {
      ViewGroup parentContainer = (ViewGroup) owner.adView.resizedContainer
          .getParent();
      if (parentContainer != null) {
        parentContainer.removeView(owner.adView.resizedContainer);
      }
      // Clearing both fields marks the ad as no longer resized, because RestoreDefaultRunnable
      // returns early when resizedContainer is null.
      owner.adView.resizedContainer = null;
      owner.adView.resizedCloseView = null;
    }

    // If activity is not available, show error and return.
    Activity activity = owner.adView.getActivity();
    if (activity == null) {
      ComponentError componentError = new ComponentError(
          ComponentError.CODE_WEBVIEW_RENDER_FAIL, "mraidExpand current activity is null");
      owner.adView.reportError(componentError);
      return;
    }

    // Put the webview into the expand dialog's container and show it.
    owner.adView.expandDialog = new ExpandDialog(owner.adView,
        activity);
    ExpandDialog dialog = owner.adView.expandDialog;
    View webView = owner.adView.webView;
    // A View can have only one parent, so the web view is detached from any other parent before it
    // is added to fill the dialog's container.
    if (webView.getParent() != dialog.container) {
      if (webView.getParent() != null) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      ((ViewGroup) dialog.container).addView(webView, lp);
    }
    ((View) dialog.closeRegion).bringToFront();
    owner.adView.expandDialog.show();
  }
}
