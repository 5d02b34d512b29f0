package com.vallania.sdk.base.common.mraid;

import android.view.View;

/**
 * 
 *
 * 关闭按钮点击事件监听
 */
public final class CloseButtonClickListener implements View.OnClickListener {
  public final ToolbarHolder owner;

  public CloseButtonClickListener(ToolbarHolder toolbarHolder) {
    this.owner = toolbarHolder;

  }

  /**
   * Clicks from any view but the current resizedCloseView are ignored, including after that field
   * is cleared to null.
   */
  @Override
  public final void onClick(View view) {
    // Only react to the close view of the resized ad.
    if (view != owner.mraidOwner.adView.resizedCloseView) {
      return;
    }
    
    // 用户点击关闭按钮
    owner.mraidOwner.adView.bridgeListener.onClose(owner.bridge);
  }

}
