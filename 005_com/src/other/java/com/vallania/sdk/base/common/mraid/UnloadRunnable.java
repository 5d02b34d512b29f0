/*
 * Handles an unload request from the ad and always reports a CODE_WEBVIEW_UNLOAD error first. In
 * the default state it may hide the ad and then restores the saved orientation. In any other state
 * it only executes a CloseTaskRunnable, which returns the ad to default mode.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

import com.vallania.sdk.base.common.campaign.CampaignUtils;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * 
 *
 */
public final class UnloadRunnable implements Runnable {

  public final MraidOwner owner;

  public UnloadRunnable(MraidOwner mraidOwner) {
    this.owner = mraidOwner;
  }

  @Override
  public final void run() {
    owner.adView.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_UNLOAD,"ad call unload"));

    if (owner.adView.isDefaultState()) {
      MraidAdView adView = owner.adView;
      // This path runs only when a bridge exists and CampaignUtils.ordinal of the placement type
      // returns 1. The bridge state is set to 5, which MraidState names Hidden, right away, while
      // the matching StateChangeRunnable is run through ExecutorHub.
      if (adView.bridge != null && CampaignUtils.ordinal(adView.placementType) == 1) {
        // Moves the ad to the hidden state and notifies the listener.
        adView.bridge.setState(5);
        StateChangeRunnable stateChange = new StateChangeRunnable(adView, 5);
        AdViewRunnable task = new AdViewRunnable(adView, stateChange);
        ExecutorHub.INSTANCE.execute(task);
        adView.bridgeListener.onClose(adView.bridge);
        if (adView.getContext() != null) {
          adView.getContext().getApplicationContext();
        }
      }
      Activity activity = adView.getActivity();
      // An originalOrientation of -32768 skips the restore, as does a missing Activity.
      if (activity != null && adView.originalOrientation != -32768) {
        activity.setRequestedOrientation(adView.originalOrientation);
      }
      Activity currentActivity = owner.adView.getActivity();
      if (currentActivity == null || owner.adView.originalOrientation == -32768) {
        return;
      }
      currentActivity.setRequestedOrientation(owner.adView.originalOrientation);
      return;
    }
    // Otherwise, first return the ad to default mode.
    ExecutorHub.INSTANCE
        .execute(new CloseTaskRunnable(owner.adView));
  }
}
