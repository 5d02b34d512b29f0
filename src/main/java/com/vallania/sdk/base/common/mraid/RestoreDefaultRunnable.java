/*
 * Returns a resized ad to the default layout. It detaches the web view and the resized container,
 * clears the container and close-view fields, re-adds the web view to fill the ad view, and sets
 * state 2 (Default) through the given bridge.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.ViewGroup;

/**
 * 
 * 恢复默认状态
 */
public final class RestoreDefaultRunnable implements Runnable {

  public final MraidOwner owner;

  public final MraidBridge callback;

  public RestoreDefaultRunnable(MraidOwner mraidOwner, MraidBridge callback) {
    this.owner = mraidOwner;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // 未处于调整大小状态则直接返回
    if (owner.adView.resizedContainer == null) {
      return;
    }

    // Remove webview from current parent.
    ViewGroup parent = (ViewGroup) owner.adView.webView.getParent();
    if (parent != null) {
      parent.removeView(owner.adView.webView);
    }

    // Remove container view from current parent.
    ViewGroup adContainerParent = (ViewGroup) owner.adView.resizedContainer
        .getParent();
    if (adContainerParent != null) {
      adContainerParent.removeView(owner.adView.resizedContainer);
    }

    owner.adView.resizedContainer = null;
    owner.adView.resizedCloseView = null;

    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // The web view must be detached first because a View can have only one parent.
    owner.adView.addView(owner.adView.webView, lp);
    owner.adView.updateState(callback,
        2, true);
  }
}
