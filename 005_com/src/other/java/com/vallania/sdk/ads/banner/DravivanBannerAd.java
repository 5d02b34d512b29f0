/*
 * Wraps a BannerAdController built from the given bid and forwards load requests to it. Each load
 * marks the controller as started, passes the extras on, tries the cache first and asks the server
 * only when the cache call returns false. Exceptions during loading are logged rather than thrown
 * to the caller. Destroy detaches the callbacks.
 */
package com.vallania.sdk.ads.banner;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.BannerAdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdErrorCallback;

import java.util.Map;

public class DravivanBannerAd {

	private final BannerAdController controller;

	public DravivanBannerAd(String bid) {
		controller = new BannerAdController(bid);
	}

	public void load(Map<String, Object> map) {
		if (controller != null) {
			controller.loadStarted = true;
			try {
				controller.setExtras(map);
				// A false return means the cache did not satisfy the load, so the server request
				// below runs; a true return ends the load here.
				if (!controller.loadFromCache(null, false)) {
					controller.loadFromServer(null, map, false);
				}
			} catch (Exception e) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerAdController] load Failed: ", e));
			}
		}
	}

	public void loadByBid(String bid, Map<String, Object> map) {
		if (controller != null) {
			controller.loadStarted = true;
			try {
				controller.setExtras(map);
				if (!controller.loadFromCache(bid, true)) {
					controller.loadFromServer(bid, map, false);
				}
			} catch (Exception e) {
				VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerAdController] loadByBid Failed: ", e));
			}
		}
	}

	/**
	 * Reports only whether a controller exists; it does not ask the controller whether an ad has
	 * loaded.
	 */
	public boolean isReady() {
		return controller != null;
	}

	public void setAdCallbacks(AdErrorCallback cb) {
		if (controller != null) controller.adCallbacks = cb;
	}

	/**
	 * Only the callbacks are cleared; the controller is kept.
	 */
	public void destroy() {
		setAdCallbacks(null);
		VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "    >> [DravivanBannerAd] Destroyed");
	}
}
