/*
 * On click, passes the owning MraidDialog and the URL its web view currently shows to
 * DialogListener.onOpenUrl.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

/**
 * 
 *
 * 打开地址点击事件监听
 */
public final class OpenUrlClickListener implements View.OnClickListener {
  public final MraidDialog view;

  public final DialogListener callback;

  public OpenUrlClickListener(MraidDialog mraidDialog, DialogListener callback) {
    this.view = mraidDialog;
    this.callback = callback;
  }

  @Override
  public final void onClick(View v) {
    callback.onOpenUrl(view, view.webView.getUrl());
  }
}
