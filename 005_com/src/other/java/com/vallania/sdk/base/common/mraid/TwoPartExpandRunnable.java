package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * 
 * 两部分展开时使用的 runnable
 */
public final class TwoPartExpandRunnable implements Runnable {
  public final MraidBridge callback;
  public final String url;
  public final MraidOwner owner;

  public TwoPartExpandRunnable(MraidOwner mraidOwner, MraidBridge callback, String url) {
    this.owner = mraidOwner;
    this.callback = callback;
    this.url = url;
  }

  @Override
  public final void run() {
    // if passed state is RESIZED,remove webView from parent and add it to the default layout
    if (callback.getState() == 4) {
      // A resized ad (state 4) is first put back into the ad view and set to Default (2) before
      // the two-part expand.
      ViewGroup parent = (ViewGroup) owner.adView.webView.getParent();
      if (parent != null) {
        parent.removeView(owner.adView.webView);
      }

      //如果调整大小时的容器存在 则移除
      if (owner.adView.resizedContainer != null) {
        ViewGroup parentContainer = (ViewGroup) owner.adView.resizedContainer
            .getParent();
        if (parentContainer != null) {
          parentContainer.removeView(owner.adView.resizedContainer);
        }
        owner.adView.resizedContainer = null;
        owner.adView.resizedCloseView = null;
      }

      // 添加到最底层
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      owner.adView.addView(owner.adView.webView, lp);

      owner.adView.updateState(callback, 2, true);
    }

    // Orientation is applied even when the activity check below fails.
    owner.adView.setMRAIDOrientation(callback);
    // Creates a new MraidWebView (2-part expand),
    // generates a new expanded dialog to contain it, and shows it.

    // Gets current Activity.
    MraidAdView adViewParent = owner.adView;

    Activity activity = adViewParent.getActivity();
    // If activity is not available, show error and return.
    if (activity == null) {
      ComponentError componentError = new ComponentError
          (ComponentError.CODE_WEBVIEW_RENDER_FAIL,"renderTwoPartExpand current activity is null");
      adViewParent.reportError(componentError);
      // Any resized state has already been undone by this point.
      return;
    }

    // Create a new two-part ad webview.
    adViewParent.twoPartExpanded = true;
    // The flag is set before the web view is built; CloseRunnable uses it to destroy the two-part
    // view instead of moving the main one back.
    adViewParent.twoPartWebView = new MraidWebView(adViewParent.getContext(), true);
    adViewParent.twoPartWebView.setHandler(adViewParent.handler);
    // The two-part view reports touches to the main web view's listener when one is set.
    if (adViewParent.webView != null && adViewParent.twoPartWebView != null && adViewParent.webView.touchListener != null) {
      adViewParent.twoPartWebView.setTouchCoordinateListener(adViewParent.webView.touchListener);
    }
    // Create a new MRAID bridge from the two-part ad webview.
    adViewParent.twoPartLoaded = false;
    // This bridge shares bridgeListener with the main ad, so callbacks from both views reach one
    // listener.
    adViewParent.twoPartBridge = new MraidBridge(
        adViewParent.twoPartWebView, adViewParent.bridgeListener);
    // The bridge is wired in and exposed as "MASTMRAIDWebView" before loadUrl. A JavaScript
    // interface only reaches pages loaded after it is added.
    adViewParent.twoPartWebView.bridge = adViewParent.twoPartBridge;
    adViewParent.twoPartWebView.addJavascriptInterface(adViewParent.twoPartBridge, "MASTMRAIDWebView");
    //load url in webview.
    adViewParent.twoPartWebView.loadUrl(url);
    ExpandDialog dialog = new ExpandDialog(adViewParent, activity);
    adViewParent.expandDialog = dialog;
    View twoPartView = adViewParent.twoPartWebView;
    // The new web view has no parent, so it is normally added here.
    if (twoPartView.getParent() != dialog.container) {
      if (twoPartView.getParent() != null) {
        ((ViewGroup) twoPartView.getParent()).removeView(twoPartView);
      }
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      ((ViewGroup) dialog.container).addView(twoPartView, lp);
    }
    ((View) dialog.closeRegion).bringToFront();
    // The close region was raised above the two-part view before showing.
    adViewParent.expandDialog.show();
  }
}
