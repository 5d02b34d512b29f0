/*
 * Forwards a dialog dismissal to the stored MraidDialog's dismissListener.onDismissed, ignoring
 * which DialogInterface was passed in.
 */
package com.vallania.sdk.base.common.mraid;

import android.content.DialogInterface;

/**
 * 
 *
 * 弹出框 消失监听
 */
public final class MraidDialogDismissListener implements DialogInterface.OnDismissListener{
  public final MraidDialog view;

  public MraidDialogDismissListener(MraidDialog view) {
    this.view = view;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    view.dismissListener.onDismissed();

  }
}
