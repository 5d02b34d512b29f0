/*
 * Wraps the ad view's resize, together with the requesting bridge, as a Runnable so the work can
 * be handed to an executor or handler.
 */
package com.vallania.sdk.base.common.mraid;

/**
 * 
 *
 * 页面大小调整
 */
public final class ResizeRunnable implements Runnable {

  public final MraidOwner owner;

  public final MraidBridge callback;

  public ResizeRunnable(MraidOwner mraidOwner, MraidBridge callback) {
    this.owner = mraidOwner;
    this.callback = callback;
  }

  @Override
  public final void run() {
    owner.adView.resize(callback);
  }
}
