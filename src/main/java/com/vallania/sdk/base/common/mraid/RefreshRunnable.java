/*
 * Wraps the ad view's refresh as a Runnable so it can be handed to an executor or handler.
 */
package com.vallania.sdk.base.common.mraid;

/**
 * 
 *         刷新
 */

public final class RefreshRunnable implements Runnable {

  public final MraidOwner owner;

  public RefreshRunnable(MraidOwner mraidOwner) {
    this.owner = mraidOwner;
  }

  @Override
  public final void run() {
    owner.adView.refresh();
  }
}
