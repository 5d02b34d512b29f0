/*
 * Drives an interstitial video ad through an AdController created with type 2 and the given bid.
 * The constructor first seeds the shared AppContextHolder with the application context when none
 * is stored yet. Loading, showing, readiness checks and mute updates are forwarded to the
 * controller. The bid-specific load marks the controller as started, tries the cache and falls
 * back to the server, and logs any exception instead of throwing it.
 */
package com.vallania.sdk.ads.interstitialads;

import android.content.Context;

import androidx.annotation.Keep;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdController;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdShowErrorCallback;

import java.util.Map;

@Keep
public class DravivanInterstitialVideoAd {

	AdController controller;

	public DravivanInterstitialVideoAd(Context context, String bid) {
		// Only the first instance given a non-null context fills the holder. Storing the
		// application context keeps the holder from referencing an Activity.
		if (AppContextHolder.getInstance().getAppContext() == null && context != null) {
			AppContextHolder.getInstance().appContext = context.getApplicationContext();
		}
		if (controller == null) {
			controller = new AdController(2, bid);
		}
	}

	public void load(Map map) {
		if (controller != null) controller.load(map);
	}

	public void loadByBid(String bid, Map map) {
		if (controller != null) {
			controller.loadStarted = true;
			try {
				controller.setExtras(map);
				// Unlike load, this passes the bid and a true flag to the cache lookup; the server
				// is asked only when the lookup returns false.
				if (!controller.loadFromCache(bid, true)) {
					controller.loadFromServer(bid, map, false);
				}
			} catch (Exception e) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [AdController] loadByBid Failed: ", e));
			}
		}
	}

	public void show(DravivanIds ids) {
		if (controller != null) controller.show(ids);
	}

	public boolean isReady(DravivanIds ids) {
		// Returns false when there is no controller; otherwise the controller decides for the
		// given ids.
		return controller != null && controller.isReady(ids);
	}

	public void setAdCallbacks(AdShowErrorCallback cb) {
		if (controller != null) controller.adCallbacks = cb;
	}

	/**
	 * The muted state is passed to updateFlowIndex unchanged.
	 */
	public void setVideoMute(int mutedState) {
		if (controller != null) {
			controller.updateFlowIndex(mutedState);
		}
	}
}
