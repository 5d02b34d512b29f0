/*
 * Undoes an expand. For a single-part expand, the web view goes from the dialog container back
 * into the ad view. For a two-part expand, the second web view is removed and destroyed and its
 * fields are reset. In both cases it then clears expandDialog, sets state 2 (Default) on the main
 * bridge and restores the saved orientation.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * 
 *         <p/>
 *         关闭方法
 */
public final class CloseRunnable implements Runnable {
  public final MraidOwner owner;

  public CloseRunnable(MraidOwner mraidOwner) {
    this.owner = mraidOwner;
  }

  @Override
  public final void run() {
    // The code reads expandDialog.container without a null check, so it requires that an expand
    // dialog is set.
    if (!owner.adView.twoPartExpanded) {
      // Moves webview into parent again.
      ViewGroup parent = (ViewGroup) owner.adView.expandDialog
          .container;
      MraidWebView adWebView = owner.adView.webView;
      parent.removeView(adWebView);
      owner.adView.addView(owner.adView.webView);
    } else {
      // Destroys two-part webview.
      if (owner.adView.twoPartWebView != null) {
        ViewGroup parent = (ViewGroup) owner.adView.expandDialog
            .container;

        parent.removeView(owner.adView.twoPartWebView);
        owner.adView.twoPartWebView.destroy();
      }

      owner.adView.twoPartWebView = null;
      owner.adView.twoPartBridge = null;
      // Resetting this flag makes the next close take the single-part path.
      owner.adView.twoPartExpanded = false;
    }
    owner.adView.expandDialog = null;

    // Sets state to default.
    owner.adView.updateState( owner.adView.bridge,
        2, true);

    // 存在则恢复原有方向
    Activity activity = owner.adView.getActivity();
    // An originalOrientation of -32768 means the orientation is left unchanged.
    if (activity == null
        || owner.adView.originalOrientation == -32768) {
      return;
    }
    activity.setRequestedOrientation(owner.adView.originalOrientation);
  }
}
