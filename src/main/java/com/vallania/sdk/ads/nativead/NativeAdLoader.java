/*
 * Loads native ads for one ad unit through a NativeAdController. The private constructor, reached
 * only through Builder, copies the listener and options, applies an explicit mute choice and
 * installs a callback adapter. The adapter turns controller events into NativeAdListener calls.
 * Each loadAd marks the call as a developer call, applies the option extras and requests a load
 * only when checkLoadPreconditions returns false. Destroy drops the options, the listener and the
 * controller callback, so later events reach no one.
 */
package com.vallania.sdk.ads.nativead;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.DravivanConstant;
import com.vallania.sdk.base.common.DravivanIds;
import com.vallania.sdk.base.common.NativeAdController;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdCallbackExtra;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.Map;

public class NativeAdLoader {

	private final NativeAdController controller;
	private NativeAdOptions nativeAdOptions;
	private NativeAdListener nativeAdListener;

	private NativeAdLoader(Builder builder) {
		this.nativeAdListener = builder.nativeAdListener;
		this.nativeAdOptions = builder.nativeAdOptions;

		controller = new NativeAdController(builder.adUnitId);
		VideoOptions videoOptions = (nativeAdOptions == null ? null : nativeAdOptions.videoOptions);
		// The mute state is set only when setStartMuted was called explicitly; otherwise the
		// controller keeps its own default. For example, setStartMuted(false) gives
		// VIDEO_PLAY_NOT_MUTE.
		if(videoOptions!=null&&videoOptions.hasSetMutedByUser()){
			controller.muteState = !videoOptions.startMuted?DravivanConstant.VIDEO_PLAY_NOT_MUTE:DravivanConstant.VIDEO_PLAY_MUTE;
		}

		// The adapter reads nativeAdListener when each event fires, not at build time, so once
		// destroy nulls the field, events are dropped.
		controller.callback = new AdCallbackExtra() {
			// Start, plain completion, close and leave-app events are received but not forwarded.
			public void onAdStart(DravivanIds ids) {
			}

			@Override
			public void onAdClick(DravivanIds ids) {
				if(nativeAdListener!=null) {
					nativeAdListener.onAdClicked(ids);
				}
			}

			@Override
			public void onAdComplete(DravivanIds ids) {
			}

			@Override
			public void onAdClose(DravivanIds ids) {
			}

			// A load is reported through this two-argument completion, which carries the loaded
			// NativeAd.
			@Override
			public void onAdComplete(DravivanIds ids, NativeAd nativeAd) {
				if(nativeAdListener!=null) {
					nativeAdListener.onAdLoaded(ids,nativeAd);
				}
			}

			public void onLeaveApp(DravivanIds ids) {
			}

			@Override
			public void onAdShow(DravivanIds ids) {
				if (nativeAdListener != null) {
					nativeAdListener.onAdDisplayed(ids);
				}
			}

			@Override
			public void onAdError(DravivanIds ids, ComponentError error) {
				if(nativeAdListener!=null) {
					nativeAdListener.onAdFailedToLoad(ids,error);
				}
			}

			// Display failures go to a different listener method than load failures above.
			@Override
			public void onShowError(DravivanIds ids, ComponentError error) {
				if(nativeAdListener!=null) {
					nativeAdListener.onAdDisplayFailed(ids,error);
				}
			}
		};
	}

	public void loadAd() {
		// Without options the map is null and the load runs without extras.
		Map map = nativeAdOptions == null ? null : nativeAdOptions.extras;
		controller.isDevCall = true;
		try {
			controller.applyExtras(map);
			// requestLoad runs only when checkLoadPreconditions returns false; a true result ends
			// the call without a server request.
			if (!controller.checkLoadPreconditions(null, false)) {
				controller.requestLoad(null, map, false);
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] load Failed: ", e));
		}
	}

	public void loadAd(String bid) {
		Map map = nativeAdOptions == null ? null : nativeAdOptions.extras;
		controller.isDevCall = true;
		try {
			controller.applyExtras(map);
			// Same flow as the no-argument loadAd, but the bid and a true flag go to the
			// precondition check.
			if (!controller.checkLoadPreconditions(bid, true)) {
				controller.requestLoad(bid, map, false);
			}
		} catch (Exception e) {
			VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [NativeAdController] loadByBid Failed: ", e));
		}
	}

	public void destroy(){
		// The extras map is emptied in place, so the NativeAdOptions object given to the builder
		// loses its extras too.
		if(nativeAdOptions!=null&&nativeAdOptions.extras!=null){
			nativeAdOptions.extras.clear();
		}
		nativeAdOptions =null;
		nativeAdListener =null;
		controller.callback = null;
	}

	/**
	 * Only the ad unit id is required; the listener and options stay null unless set.
	 */
	public static class Builder {
		private final String adUnitId;
		private NativeAdListener nativeAdListener;
		private NativeAdOptions nativeAdOptions;

		public Builder(@NonNull String adUnitId) {
			this.adUnitId = adUnitId;
		}

		public Builder withAdListener(@NonNull NativeAdListener nativeAdListener) {
			this.nativeAdListener = nativeAdListener;
			return this;
		}

		public Builder withNativeAdOptions(@Nullable NativeAdOptions nativeAdOptions) {
			this.nativeAdOptions = nativeAdOptions;
			return this;
		}

		public NativeAdLoader build() {
			return new NativeAdLoader(this);
		}
	}
}
