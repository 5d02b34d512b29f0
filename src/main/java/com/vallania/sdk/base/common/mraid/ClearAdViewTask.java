/*
 * Tears down an MRAID ad in order: closes the banner, empties the ad view's parent for
 * placementType 1, then destroys the controller. An exception stops the remaining steps and is
 * swallowed.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.ViewGroup;

public final class ClearAdViewTask implements Runnable {
	
	public final MraidAdView controller;

	public ClearAdViewTask(MraidAdView controller){
		this.controller = controller;
	}
	@Override
	public final void run() {
		try{
			controller.closeBanner();
			if(controller.placementType == 1){
				View adView = controller.getAdView();
				if(adView instanceof ViewGroup){
					ViewGroup parent = (ViewGroup) adView.getParent();
					if(parent != null){
						parent.removeAllViews();
					}
				}
			}
			controller.destroy();
		}catch (Exception e) {
			// cleanup failures are ignored
		}
		
	}
}
